// Stand-in for the host platform: the draw (select-source) list's filter being built for a target bill.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AfterBuildDrawFilterEventArgs {
    private final DynamicObject targetDataEntity;
    private QFilter plugFilter;

    public AfterBuildDrawFilterEventArgs(DynamicObject targetDataEntity, QFilter plugFilter) {
        this.targetDataEntity = targetDataEntity;
        this.plugFilter = plugFilter;
    }

    public DynamicObject getTargetDataEntity() {
        return targetDataEntity;
    }

    public QFilter getPlugFilter() {
        return plugFilter;
    }

    public void setPlugFilter(QFilter plugFilter) {
        this.plugFilter = plugFilter;
    }
}
