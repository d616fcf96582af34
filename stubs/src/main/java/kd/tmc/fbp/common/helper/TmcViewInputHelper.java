// Stand-in for the host platform: sets a form field without firing propertyChanged.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;

public class TmcViewInputHelper {
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        ((kdhost.FormModel) model).setQuietly(key, value);
    }
}
