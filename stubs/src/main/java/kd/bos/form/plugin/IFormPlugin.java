// Stand-in for the host platform: a form, bill or list plug-in.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
