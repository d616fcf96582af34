// Stand-in for the host platform: the arguments of the event before an operation's transaction.
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
}
