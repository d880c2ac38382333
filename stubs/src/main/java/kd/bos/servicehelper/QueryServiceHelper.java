/* Stand-in of the host platform's query service, over the store of BusinessDataServiceHelper. */
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "id", filters).length > 0;
    }
}
