// Stand-in for the host platform: the context of the current request, i.e. the current user.
package kd.bos.context;

import kdhost.Host;

public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public String getUserId() {
        return String.valueOf(Host.userId());
    }

    public long getCurrUserId() {
        return Host.userId();
    }

    public String getUserName() {
        return Host.userName();
    }
}
