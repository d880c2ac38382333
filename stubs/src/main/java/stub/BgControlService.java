/*
 * Stand-in of the outside budget control service (BgControlService) that the budget messages name;
 * the real one is a server that can't be had here. It keeps, for each bill (entity and id), one
 * record for each budget request: the register operation and its lines. A close marks the latest
 * record the bill still holds as closed under its register key, a return marks it as given back
 * under its register key; both fail when the bill holds nothing.
 */
package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BgControlService {
    private static final Map<String, List<Record>> RECORDS = new HashMap<>();

    private BgControlService() {
    }

    /** One request: the bill, the register operation and one line per budget dimension. */
    public static class BudgetRequest {
        public final String entity;
        public final Object billId;
        public final String billNo;
        public final String registerOp;
        public final List<Map<String, Object>> lines = new ArrayList<>();

        public BudgetRequest(String entity, Object billId, String billNo, String registerOp) {
            this.entity = entity;
            this.billId = billId;
            this.billNo = billNo;
            this.registerOp = registerOp;
        }
    }

    /** What a bill holds after one requestBudget. */
    public static class Record {
        public final String registerOp;
        public final boolean control;
        public final List<Map<String, Object>> lines;
        public String closedBy;
        public String returnedBy;

        Record(String registerOp, boolean control, List<Map<String, Object>> lines) {
            this.registerOp = registerOp;
            this.control = control;
            this.lines = lines;
        }

        @Override
        public String toString() {
            return registerOp + (closedBy == null ? "" : " closed by " + closedBy)
                    + (returnedBy == null ? "" : " returned by " + returnedBy) + " " + lines;
        }
    }

    public static void requestBudget(BudgetRequest request, boolean control) {
        records(request.entity, request.billId).add(new Record(request.registerOp, control, request.lines));
    }

    public static void returnBudget(BudgetRequest request) {
        latestHeld(request).returnedBy = request.registerOp;
    }

    public static void closeBudget(BudgetRequest request) {
        latestHeld(request).closedBy = request.registerOp;
    }

    /** Every record of the bill, oldest first, the given-back ones included. */
    public static List<Record> records(String entity, Object billId) {
        return RECORDS.computeIfAbsent(entity + "#" + billId, k -> new ArrayList<>());
    }

    public static void clear() {
        RECORDS.clear();
    }

    private static Record latestHeld(BudgetRequest request) {
        List<Record> records = records(request.entity, request.billId);
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).returnedBy == null) {
                return records.get(i);
            }
        }
        throw new IllegalStateException("Bill " + request.billNo + " holds no budget for " + request.registerOp + ".");
    }
}
