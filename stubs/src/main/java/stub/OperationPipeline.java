/*
 * Stand-in of the host platform's operation pipeline for one plug-in: prepare the fields, add the
 * validators, run them, and only when none complains begin the operation's transaction.
 */
package stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public final class OperationPipeline {
    private OperationPipeline() {
    }

    /** Runs the operation and gives back its failure messages: none when it succeeded. */
    public static List<String> run(String operationKey, AbstractOperationServicePlugIn plugIn, DynamicObject... bills) {
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs addValidatorsArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(addValidatorsArgs);
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        List<String> errors = new ArrayList<>();
        for (AbstractValidator validator : addValidatorsArgs.getValidators()) {
            validator.initialize(operationKey, dataEntities);
            validator.validate();
            errors.addAll(validator.getErrorMessages());
        }
        if (errors.isEmpty()) {
            try {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, bills));
            } catch (KDBizException e) {
                errors.add(e.getMessage());
            }
        }
        return errors;
    }
}
