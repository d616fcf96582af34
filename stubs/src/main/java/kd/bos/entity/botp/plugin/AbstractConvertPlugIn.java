// Stand-in for the host platform: a conversion (push/draw) plug-in.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;

public abstract class AbstractConvertPlugIn {
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
    }
}
