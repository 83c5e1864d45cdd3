/* Stand-in of a form's data model for the runner: the form shows the stored record {entity, id}. */
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class StoredDataModel implements IDataModel {

    private String entity;
    private Long id;
    private DynamicObject data;

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        if (data == null) {
            data = BusinessDataServiceHelper.loadSingle(id, entity);
        }
        return data;
    }
}
