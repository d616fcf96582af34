// Stand-in for the host platform: marks a class as an extension plug-in.
package kd.sdk.plugin;

public interface Plugin {
}
