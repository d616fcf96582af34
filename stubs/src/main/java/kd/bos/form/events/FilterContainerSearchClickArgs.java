// Stand-in for the host platform: the filter panel's search clicked.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
