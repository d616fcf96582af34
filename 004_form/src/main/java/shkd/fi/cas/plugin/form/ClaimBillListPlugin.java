/*
 * Limits a list to the organisations the current user holds permission for, unless the user has
 * permission on all organisations. The same permission lookup is used twice: once to narrow the
 * list rows by their org field, and once to narrow the organisation picker in the filter panel.
 */
package shkd.fi.cas.plugin.form;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.plugin.Plugin;

public class ClaimBillListPlugin extends AbstractListPlugin implements Plugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
    }

    public void setFilter(SetFilterEvent e) {
        List<QFilter> qfilters = e.getQFilters();
        // The request context's user id is a string, so it is parsed to a long here; a non-numeric
        // id would throw NumberFormatException.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        if(!userHasPermOrgs.hasAllOrgPerm()){
            // Appended to the event's filter list, so it is combined with any filters already
            // present rather than replacing them.
            qfilters.add(new QFilter("org.id", "in", hasPermOrgs));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if("org.id".equals(args.getFieldName())){
            List<QFilter> qfilters = args.getQfilters();
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if(!userHasPermOrgs.hasAllOrgPerm()){
                // Here the picker lists organisation records themselves, so the filter is on their
                // own id, not org.id.
                qfilters.add(new QFilter("id", "in", hasPermOrgs));
            }
        }
        // The parent is called after the filter is added, so it receives the narrowed list.
        super.filterContainerBeforeF7Select(args);
    }
}
