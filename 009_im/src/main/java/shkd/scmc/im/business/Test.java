/*
 * Scheduled task whose execute method ignores its request context and parameter map and only
 * prints an empty line to standard output.
 */
package shkd.scmc.im.business;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.sdk.plugin.Plugin;

public class Test extends AbstractTask implements Plugin {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        System.out.println("");

    }
}
