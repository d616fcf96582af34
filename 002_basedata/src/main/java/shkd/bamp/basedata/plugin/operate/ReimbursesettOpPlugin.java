/*
 * Adds the users behind the operated records to the out-trip control user list of matching
 * accommodation standards. It reads each record's number as a user number. It keeps only the users
 * whose reimbursement setting has level BXJB04. It then appends those users to every entry of type
 * 003 in the standards linked to that level. It stops early when it finds no such users, no such
 * level or no such standards, and it saves the changed standards in a transaction of their own.
 */
package shkd.bamp.basedata.plugin.operate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class ReimbursesettOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static final Log logger = LogFactory.getLog(ReimbursesettOpPlugin.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // A set, so a number shared by several operated records is queried only once.
        Set<String> userSet = new HashSet<>();
        for (DynamicObject dataEntity : dataEntities) {
            String userNumber = dataEntity.getString("number");
            userSet.add(userNumber);
        }
        QFilter reimburselevelFilter = new QFilter("reimburselevel.number", "=", "BXJB04");
        // Only settings whose level number is BXJB04 qualify, and only the user field is loaded
        // because that is all the later loop reads.
        DynamicObject[] dys = BusinessDataServiceHelper.load("er_reimbursesetting_rel",
                "user",
                new QFilter[]{new QFilter("user.number", "in", userSet).and(reimburselevelFilter)});
        // Nothing is changed when none of the operated users has a setting at this level.
        if (null == dys || dys.length == 0) return;

        QFilter reimburselevelFilter1 = new QFilter("number", "=", "BXJB04");
        DynamicObject reimburselevel = BusinessDataServiceHelper.loadSingle("er_reimburselevel",
                new QFilter[]{reimburselevelFilter1});
        // Acts as a precondition: when no level numbered BXJB04 exists, the standards are left
        // untouched.
        if (null == reimburselevel) {
            logger.info("查询不到编号为BXJB04 的报销级别");
            return;
        }

        // The header filter matches through the level multi-select, and the entry filter picks
        // bills with at least one type 003 entry. The loaded bills still carry all their entries,
        // so the loop below checks the type again.
        QFilter stdtypeFilter = new QFilter("reimburselevel.fbasedataid.number", "=", "BXJB04");
        QFilter entryStdtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "003");
        DynamicObject[] standards = BusinessDataServiceHelper.load("er_tripstand_accmodation",
                "id,entryentity,entryentity.tripstandardtype,entryentity.outtripstdctrluser",
                new QFilter[]{stdtypeFilter, entryStdtypeFilter});
        if (null == standards || standards.length == 0) {
            logger.info("没有查询到默认员工报销标准");
            return;
        }

        for (DynamicObject standard : standards) {
            DynamicObjectCollection entryCollection = standard.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryEntity : entryCollection) {
                String tripstandardtype = entryEntity.getDynamicObject("tripstandardtype").getString("number");
                if (!"003".equals(tripstandardtype)) continue;
                DynamicObjectCollection outtripstdctrluserCol = entryEntity.getDynamicObjectCollection("outtripstdctrluser");
                // Collects the numbers already in the list so existing users are not added again.
                Set<String> userNumberSet = new HashSet<>();
                for (DynamicObject outtripstdctrluser : outtripstdctrluserCol) {
                    String number = outtripstdctrluser.getDynamicObject("fbasedataid")
                            .getString("number");
                    userNumberSet.add(number);
                }
                for (DynamicObject d : dys) {
                    String number = d.getDynamicObject("user").getString("number");
                    // Example: the list holds A and B and the matched users are B and C; B is
                    // skipped and only C gets a new row.
                    if (userNumberSet.contains(number)) continue;
                    DynamicObject newRow = outtripstdctrluserCol.addNew();
                    newRow.set("fbasedataid", d.getDynamicObject("user"));
                    // Recording the added number also stops a user who appears twice among the
                    // matches from being added twice.
                    userNumberSet.add(d.getDynamicObject("user").getString("number"));
                }
            }
        }

        // requiresNew saves in its own transaction, separate from the operation's. On any error
        // the transaction is marked for rollback and the error is rethrown, so the operation still
        // sees the failure.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(standards);
            } catch (Throwable ex) {
                h.markRollback();
                throw ex;
            }
        }
    }
}
