/*
 * Keeps each entry row's product-change fields in step with the row's material: the old-material
 * and new-material multi-selects and their two dates. It fills them in bulk before binding, but
 * only on the mds_forecastplandata and mds_plandataadjust forms. It refills them row by row
 * whenever a material is changed. Both paths get a four-slot array from FCPlanDataHelper and hand
 * it to overrideProductChangeField, which gives every slot a fixed meaning. The addfilter and
 * removefilter operations narrow the grid to the selected rows' materials plus their old
 * materials, or show all rows again.
 */
package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

public class FCPlanDataProductChangePlugin extends AbstractFormPlugin {

    /**
     * Key of the entry grid, shared by every method for reading rows, filtering and refreshing.
     */
    private String CO_ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 当行项目的物料change时，触发此函数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        if (("material".equals(prop.getName()))) {
            // Every row changed in the event is refreshed, e.g. all the rows of a batch fill.
            for (ChangeData data : e.getChangeSet()) {
                DynamicObject newobj = (DynamicObject)data.getNewValue();
                DynamicObject obj = data.getDataEntity();
                // Clearing the material clears the change fields of the former material.
                if(newobj != null) {
                    // The returned array is laid out as overrideProductChangeField reads it: slot
                    // 0 is a date, slot 1 a list of old materials, slot 2 a date, slot 3 a list of
                    // new materials.
                    Object[] values = FCPlanDataHelper.getMaterialChangeInfo(newobj.getLong("id"));
                    overrideProductChangeField(obj,values);
                } else {
                    // A fresh four-slot array holds only nulls, so both collections end up empty
                    // and both dates are set to null.
                    overrideProductChangeField(obj,new Object[4]);
                }
                // The fields were written straight onto the row entity rather than through the
                // model, so the row must be redrawn to show them.
                this.getView().updateView(CO_ENTRYENTITY,data.getRowIndex());
                // Configuration and plan scope are reset on every material change, including when
                // the material is cleared.
                this.getModel().setValue("configid",null,data.getRowIndex());
                this.getModel().setValue("planscope",null,data.getRowIndex());
            }
        }
    }
    /**
     * 打开页面前会预先给换型影响字段赋值
     */
    public void beforeBindData(EventObject e){
        showProductChangeData();
    }
    /**
     * 根据界面数据，取出换型相关的内容赋值
     */
    private void showProductChangeData(){
        // The form id decides whether pre-filling runs at all; on any other form that uses this
        // plugin the fields keep their stored values.
        String fromid = ((BillView) this.getView()).getFormId();
        if("mds_forecastplandata".equals(fromid) || "mds_plandataadjust".equals(fromid)) {
            DynamicObject dy = this.getModel().getDataEntity(true);
            DynamicObjectCollection colls = dy.getDynamicObjectCollection(CO_ENTRYENTITY);
            // One helper call covers all distinct materials, so rows that share a material get the
            // same change info.
            List<Long> materialIds = colls.stream().map(o->o.getLong("material.id")).distinct().collect(Collectors.toList());
            Map<Long,Object[]> materialChangeInfo = FCPlanDataHelper.getMaterialChangeInfo(materialIds);
            for(DynamicObject obj : colls){
                Long materialid = obj.getLong("material.id");
                Object[] values = materialChangeInfo.get(materialid);
                // A row whose material has no entry in the map keeps its current change fields
                // untouched.
                if(values != null){
                    overrideProductChangeField(obj,values);
                }
            }
        }
    }



    /**
     * 换型字段赋值方法
     */
    private void overrideProductChangeField(DynamicObject obj,Object[] values){
        // The collection is cleared and rebuilt, so entries from an earlier material never
        // survive; slots 1 and 3 must hold a list of DynamicObject or null.
        DynamicObjectCollection oldmaterialColl = obj.getDynamicObjectCollection("oldmaterial");
        oldmaterialColl.clear();
        List<DynamicObject> oldmaterialList = (List<DynamicObject>) values[1];
        if (oldmaterialList != null) {
            for (DynamicObject oldmaterial : oldmaterialList) {
                oldmaterialColl.addNew().set("fbasedataid", oldmaterial);
            }
        }
        DynamicObjectCollection newmaterialColl = obj.getDynamicObjectCollection("newmaterial");
        newmaterialColl.clear();
        List<DynamicObject> newmaterialList = (List<DynamicObject>) values[3];
        if (newmaterialList != null) {
            for (DynamicObject newmaterial : newmaterialList) {
                newmaterialColl.addNew().set("fbasedataid", newmaterial);
            }
        }
        obj.set("prereleasedate", values[0]);//预计投放旧品时间
        obj.set("oldmaterial", oldmaterialColl);//旧品编码多选
        obj.set("predelistdate", values[2]);//预计取消新品时间
        obj.set("newmaterial", newmaterialColl);//新品编码多选
    }

    /**
     * 页面上button操作监听
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only a successful operation with a result acts; otherwise the grid is left as it is.
        if (afterDoOperationEventArgs.getOperationResult() == null) {
            return;
        }
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("addfilter".equals(operateKey)) {
            //过滤
            EntryGrid entryGrid = this.getControl(CO_ENTRYENTITY);

            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少勾选一条记录。",
                        "FCPlanDataProductChangePlugin_0", "mmc-mds-formplugin", new Object[0]));
                return;
            }
            //当前行物料编码
            List<Long> materialIds = new ArrayList<Long>(16);
            //对应老品编码
            List<Long> relMaterialIds = new ArrayList<Long>(16);
            // Gathers the material of each selected row and every material in that row's
            // old-material multi-select, read through its fbasedataid reference.
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", selectRows[i]);
                DynamicObjectCollection oldmaterialColl = (DynamicObjectCollection) this.getModel().getValue("oldmaterial", selectRows[i]);
                if (material != null) {
                    materialIds.add(material.getLong("id"));
                }
                if (oldmaterialColl != null) {
                    for (DynamicObject oldmaterial : oldmaterialColl) {
                        relMaterialIds.add(oldmaterial.getLong("fbasedataid.id"));
                    }
                }
            }
            //判断对应老品在预测中有没有涉及
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(CO_ENTRYENTITY);
            // The check runs over the whole entry, not only the selected rows. Example: a selected
            // row has material A and old material B; if any row holds B, the grid is filtered to A
            // and B. If no selected row lists an old material, nothing can match and the tip is
            // shown.
            if(!entryentity.stream().anyMatch(o->relMaterialIds.contains(o.getLong("material.id")))){
                this.getView().showTipNotification(ResManager.loadKDString("当前物料编码对应的老品无预测。",
                        "FCPlanDataProductChangePlugin_1", "mmc-mds-formplugin", new Object[0]));
                return;
            }
            materialIds.addAll(relMaterialIds);
            // Duplicates are dropped because a material can be both selected and listed as an old
            // material of another row.
            materialIds = materialIds.stream().distinct().collect(Collectors.toList());//去重
            //封装分录过滤条件
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            List<EntryFilterItemInfo> filterItems = new ArrayList<>();
            // The filter takes the ids as strings, so each Long is turned into text first.
            filterItems.add(new EntryFilterItemInfo("material.id", materialIds.stream().map(o -> o + "").collect(Collectors.toList()), "17"));
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry(CO_ENTRYENTITY, entryQueryParam);
            this.getView().updateView(CO_ENTRYENTITY);
        } else if ("removefilter".equals(operateKey)) {
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            // An empty list of filter items removes the filter, so every row is shown again.
            List<EntryFilterItemInfo> filterItems = new ArrayList<>();
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry(CO_ENTRYENTITY, entryQueryParam);
            this.getView().updateView(CO_ENTRYENTITY);
        }
    }
}
