/*
 * Form plugin for plan-data bills whose detail grid draws on a pool of quantity fields. Rows of
 * the "dateentity" entry pair a field key with a target date, and sortDateCompartTable turns those
 * rows into sorted, captioned grid columns. Choosing a version (fcvrnnum) either loads that
 * version's mds_plandata bill or clears the entries and derives dates from the version's cycle,
 * which distributionLocation then assigns to free fields. The add-column and delete-column
 * operations open a calendar dialog, and its callback adds or removes date rows. Before save or
 * submit, the form's entries are copied into the version's mds_plandata and saved, and child rows
 * (pid > 0) are locked in the grid. On the forecast form, history quantities come through a
 * per-thread cache that is filled and emptied around each fill.
 */
package kd.mmc.mds.formplugin;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ClientActions;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MaterielEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.FastPhotoUtils;
import kd.mmc.mds.common.util.MdsLoadOfferingUtil;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/**
 * Receives after-F7 events for fcvrnnum, before-F7 events for configid and planscope, and bind
 * events of the detail grid; registerListener wires all of them.
 */
public class FCPlanDataAdjustPlugin extends AbstractFormPlugin implements AfterF7SelectListener , EntryGridBindDataListener,
 BeforeF7SelectListener{
	
	/**
	 * Matched as a substring, so any metadata key containing "qty" counts as a quantity column,
	 * including "hisqty" keys.
	 */
	private static String CO_QTY = "qty";
	
	/**
	 * Substring that marks receipt columns; such keys are filled by createReceiveLocation and stay
	 * hidden in the grid.
	 */
	private static String CO_RECEIVE = "receive";
	
	/**
	 * Receipt look-back used by createReceiveLocation: a daily cycle starts 4 days before
	 * yesterday, and a weekly cycle starts (4+1)*7 = 35 days back.
	 */
	private static int CO_RECEIVECOUNT = 4;
	
	private static String CO_DATEENTITY = "dateentity";
	
	private static String CO_MDS_PLANDATA = "mds_plandata";
	
	private static String CO_ENTRYENTITY = "entryentity";
	
	private static String CO_FIELDKEY = "fieldkey";
	
	private static String CO_TARGETDATE = "targetdate";
	
	private static String CO_SEQ = "seq";
	
	private static String CO_DELIVERYCOLUMN = "deliverycolumn";
	
	private static String CO_FCVRNNUM = "fcvrnnum";
	
	private static String CO_CYTYPE = "cytype";
	
	private static String CO_PERIODS = "periods";
	
	private static String CO_PLANDATACALENDAR = "mds_plandatacalendar";

	private static String CO_ADDCOLUMN = "addcolumn";
	
	private static String CO_DELCOLUMN = "delcolumn";
	
	private static String CO_NEWCOLUMN = "newcolumn";
	
	/**
	 * Database route used by the raw SQL in buildCacheMaterialFilter.
	 */
	private static DBRoute pur = new DBRoute("pur");
	
	/**
	 * The 150 names qty150 down to qty1, summed by both summary methods; each name contains "qty",
	 * so the check inside those loops passes for every entry.
	 */
	private static String[] qtycolumns = {"qty150","qty149","qty148","qty147","qty146","qty145","qty144","qty143","qty142","qty141","qty140",
			"qty139","qty138","qty137","qty136","qty135","qty134","qty133","qty132","qty131","qty130","qty129","qty128","qty127","qty126",
			"qty125","qty124","qty123","qty122","qty121","qty120","qty119","qty118","qty117","qty116","qty115","qty114","qty113","qty112",
			"qty111","qty110","qty109","qty108","qty107","qty106","qty105","qty104","qty103","qty102","qty101","qty100","qty99","qty98","qty97","qty96",
			"qty95","qty94","qty93","qty92","qty91","qty90","qty89","qty88","qty87","qty86","qty85","qty84","qty83","qty82","qty81","qty80","qty79",
			"qty78","qty77","qty76","qty75","qty74","qty73","qty72","qty71","qty70","qty69","qty68","qty67","qty66","qty65","qty64","qty63","qty62",
			"qty61","qty60","qty59","qty58","qty57","qty56","qty55","qty54","qty53","qty52","qty51","qty50","qty49","qty48","qty47","qty46","qty45",
			"qty44","qty43","qty42","qty41","qty40","qty39","qty38","qty37","qty36","qty35","qty34","qty33","qty32","qty31","qty30","qty29","qty28",
			"qty27","qty26","qty25","qty24","qty23","qty22","qty21","qty20","qty19","qty18","qty17","qty16","qty15","qty14","qty13","qty12","qty11",
			"qty10","qty9","qty8","qty7","qty6","qty5","qty4","qty3","qty2","qty1"};
	
	private static Log log = LogFactory.getLog(FCPlanDataAdjustPlugin.class);

	/**
	 * Per-thread cache of history values. buildCacheHisData fills it only when it is empty, and
	 * showHisData empties it once the rows have their history, so each call reads its own version.
	 */
	private static ThreadLocal<Map<String,List<BigDecimal>>> nodeHisDataThreadLocal = 
			new ThreadLocal<Map<String,List<BigDecimal>>>();

	private static ThreadLocal<List<EntityItem<?>>> itemSpanListThreadLocal = new ThreadLocal<List<EntityItem<?>>>();
	
	/**
	 * fcvrnnum and the detail grid are used without a null check, while configid and planscope are
	 * checked first, so forms that lack those two fields still register.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit fcvrnnum = this.getView().getControl("fcvrnnum");
		fcvrnnum.addAfterF7SelectListener(this);
		EntryGrid entry = this.getControl(CO_ENTRYENTITY);
		entry.addDataBindListener(this);
		
		BasedataEdit configId = this.getControl("configid");
		if(configId!=null) {
			configId.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit planscope = this.getControl("planscope");
		if(planscope!=null) {
			planscope.addBeforeF7SelectListener(this);
		}
	}
	
	/**
	 * Resolves the organization from the header, falling back to the request's org when the field
	 * is empty, and checks the current user's permission on this entity in the "mds" app; any
	 * result other than 1 cancels the import with a message naming the org number. The default
	 * plan scope and material config are applied afterwards whether or not the import was
	 * cancelled.
	 */
	public void afterImportData(ImportDataEventArgs e) {
		Object org = this.getModel().getValue("org");
		// orgid stays 0 when org is set but is not a DynamicObject; then no org is loaded and the
		// message shows an empty number.
		long orgid = 0;
		String orgNumber = "";
        log.info("FCPlanDataColumnentryPlugin afterImportData org:"+org);
		if (org == null) {
			log.info("FCPlanDataColumnentryPlugin:org==null");
			log.info("RequestContext.get().getOrgId()):'" + RequestContext.get().getOrgId() + "'");
			orgid = RequestContext.get().getOrgId();

		} else if (org instanceof DynamicObject) {
			orgid = ((DynamicObject)org).getLong("id");
		}
		if (orgid>0) {
			DynamicObject bos_org = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
			if (bos_org !=null) {
				orgNumber = bos_org.getString("number");
			}
		}
		String fromid = ((BillView)this.getView()).getEntityId();
	    int checkPermission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
	            Long.valueOf(orgid), "mds",fromid, "47150e89000000ac");
	    if (checkPermission != 1) {
	    	e.setCancel(true);
	    	List<String> msg = new ArrayList<>(16);
	    	String errMsg = ResManager.loadKDString("在组织编码='%s'时，无该单据的操作权限，请切换到有权限的组织进行操作。","FCPlanDataColumnentryPlugin_5", "mmc-mds-formplugin", new Object[0]);
	    	msg.add(String.format(errMsg, orgNumber));
	    	e.setCancelMessages(0, 0, msg);
	    }
	    setDefaultPlanScope();
	    FCPlanDataHelper.setMaterialDefaultConfig(this.getView());
	}
	
	/**
	 * Runs only for the three listed entity ids. Each detail row that has a production org but no
	 * plan scope gets the helper's default scope for that org; m counts the row position because
	 * setValue needs an index.
	 */
	private void setDefaultPlanScope() {
		String fromid = ((BillView)this.getView()).getEntityId();
		if("mds_mdsplandata".equals(fromid) || "mds_mdsplandatamulti".equals(fromid) || "mds_dpsplandata".equals(fromid)) {
			DynamicObjectCollection detailentry = this.getModel().getEntryEntity(CO_ENTRYENTITY);
			int m = 0;
			for(DynamicObject dyn:detailentry) {
				DynamicObject planscope = dyn.getDynamicObject("planscope");
				if(planscope==null) {
					DynamicObject prodorg = dyn.getDynamicObject("prodorg");
					if(prodorg!=null) {
						Long defaultPlanScopeId = FCPlanDataHelper.getDefaultPlanScopeId(dyn.getLong("prodorg.id"));
						this.getModel().setValue("planscope",defaultPlanScopeId,m);
					}
				}
				m++;
			}
		}
	}
	
	/**
	 * Only the first entry of the change set is handled. Material and production org clear the
	 * dependent fields that beforeF7Select filters by them, and any property whose name contains
	 * "qty" recomputes that row's summary. On mds_mdsplandata, every other change except fcvrnnum
	 * with a row index of 0 or more stamps the row modifier and the header edit date.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Uses the form id here, while setDefaultPlanScope and buildCacheMaterialFilter compare
		// the entity id.
		String fromid = ((BillView)this.getView()).getFormId();
		IDataEntityProperty prop = e.getProperty();
		if ("material".equals(prop.getName())) {
			ChangeData data = e.getChangeSet()[0];
			this.getView().updateView(CO_ENTRYENTITY,data.getRowIndex());
			this.getModel().setValue("configid",null,data.getRowIndex());
			this.getModel().setValue("planscope",null,data.getRowIndex());
		} else if ("prodorg".equals(prop.getName())) {
			ChangeData data = e.getChangeSet()[0];
			this.getModel().setValue("planscope",null,data.getRowIndex());
		} else if (prop.getName().indexOf("qty") >= 0) {
			ChangeData data = e.getChangeSet()[0];
			this.getModel().setValue("summary",this.countEntrySummary(data.getRowIndex()),data.getRowIndex());
		}else if ("mds_mdsplandata".equals(fromid)) {
			if(!"fcvrnnum".equals(prop.getName())) {
				ChangeData data = e.getChangeSet()[0];
				int rowIndex = data.getRowIndex();
				if(rowIndex>-1) {
					this.getModel().setValue("entrymodifier",RequestContext.get().getUserId(),data.getRowIndex());
					this.getModel().setValue("editdate",new Date());
				}
				
			}
		}
	}

	/**
	 * Resets a row before its material data is reapplied: base unit, org, group, remark, summary,
	 * level0 to level4, and qty1 to qty150.
	 */
	private void clearDaynamicObjectEntryData(DynamicObject entryObj) {
		entryObj.set("baseunit",null);
		entryObj.set("prodorg",null);
		entryObj.set("plangp",null);
		entryObj.set("remark",null);
		entryObj.set("summary",null);
		for(int n=0;n<5;n++){
			entryObj.set("level"+n,null);
		}
		for(int n=1;n<=150;n++) {
			entryObj.set("qty"+n,null);
		}


	}
	
	/**
	 * Sums the 150 qty fields of one row through the model. For example, qty1 = 5, qty2 = 3 and
	 * all others 0 gives 8.
	 */
	private BigDecimal countEntrySummary(int index) {
		BigDecimal summary = BigDecimal.ZERO;
		for(String item : FCPlanDataAdjustPlugin.qtycolumns) {
			if(item.indexOf("qty")>=0) {
				BigDecimal value = (BigDecimal)this.getModel().getValue(item,index);
				summary = summary.add(value);
			}			
		}
		return summary;
	}
	
	/**
	 * Same sum as countEntrySummary, but read straight from the object, so it fires no model
	 * change events.
	 */
	private BigDecimal countDynamicSummary(DynamicObject obj) {
		BigDecimal summary = BigDecimal.ZERO;
		for(String item : FCPlanDataAdjustPlugin.qtycolumns) {
			if(item.indexOf("qty")>=0) {
				BigDecimal value = obj.getBigDecimal(item);
				summary = summary.add(value);
			}			
		}
		return summary;
	}
	
	/**
	 * Queries one material and returns two maps. "material" maps the id to a new bd_measureunits
	 * object that holds only the base unit's id and name, and "materialnumber" maps the material
	 * number to the queried row.
	 */
	private Map<String, Object> queryMaterialInfo(Long mid) {
		Map<String, Object> valueMap = new HashMap<>();
		Map<Long,DynamicObject> materialMap = new HashMap<>();
		Map<String, DynamicObject> materialNumMap = new HashMap<>();
		QFilter qfilter = new QFilter("id","=",mid);
		DynamicObject dynobj = QueryServiceHelper.queryOne("bd_material","id,number,baseunit.id,baseunit.name,offeringcode.number,offeringcode.group,offeringcode.name",new QFilter[] {qfilter});
		String number = dynobj.getString("number");
		Long materialid = dynobj.getLong("id");
		Long baseunitid = dynobj.getLong("baseunit.id");
		String baseunitname = dynobj.getString("baseunit.name");
		DynamicObject tmpObj =ORM.create().newDynamicObject("bd_measureunits");
		tmpObj.set("id", baseunitid);
		tmpObj.set("name", baseunitname);
		materialNumMap.put(number, dynobj);
		materialMap.put(materialid, tmpObj);
		valueMap.put("material", materialMap);
		valueMap.put("materialnumber", materialNumMap);
		return valueMap;
	}
	
	/**
	 * Clears the row, sets its base unit, then loads the product-group stack for the material's
	 * offering group and writes it into the level fields from the top down. With a 3-entry stack
	 * [a, b, c], a goes to level2, b to level1 and c to level0. With 6 entries, the first gets
	 * index 5 and is skipped by the index < 5 check, and the rest fill level4 to level0.
	 */
	private void setMaterialLevel(DynamicObject material,ChangeData data) {
		this.clearDaynamicObjectEntryData(data.getDataEntity());
		Map<String,Object> mapObj = this.queryMaterialInfo(material.getLong("id"));
		DynamicObject baseunit = ((Map<Object,DynamicObject>)mapObj.get("material")).get(material.getPkValue());
		 this.getModel().setValue("baseunit",baseunit,data.getRowIndex());
		 String number = material.getString("number");
		 Map<String,DynamicObject> materialMap = new HashMap<>();
		 DynamicObject materialrs = ((Map<String,DynamicObject>)mapObj.get("materialnumber")).get(number);
		 materialMap.put(number,materialrs);
		 Map<String, Stack<String>> flmap = MdsLoadOfferingUtil.loadMaterialRelProductGroup(materialMap);
		 Stack<String> stack = flmap.get(materialrs.getString("offeringcode.group"));
		 if(stack !=null) {
			 int rowsIn = 0;
			 int index = stack.size()-1;
			 while(stack!=null && stack.size()>rowsIn) {
				 String level = stack.get(rowsIn);
				 log.info("需求计划查询Officing层级"+level);
				 if(index<5) {
					 this.getModel().setValue("level"+index, level, data.getRowIndex());
				 }
				 rowsIn++;
				 index--;
			 }
		 }
	}
	
	private void setSummaryQty(DynamicObject entry) {
		 entry.set("summary", this.countDynamicSummary(entry));
	}
	
	private DynamicObject createobj() {
		return ORM.create().newDynamicObject("bd_measureunits");
	}
	
	/**
	 * Collects the material ids of the saved bill's entries with raw SQL, reading the "_kz" table
	 * for the history entity. A new bill or a bill without rows yields one fixed id, so the "in"
	 * filter always holds a value.
	 */
	private QFilter[] buildCacheMaterialFilter() {
		Set<Object>  idSet = new HashSet<>();
		log.info("mds_plandata开始缓存 nodeSpanListThreadLocal  entryentity加载....");

		if(this.getModel().getDataEntity()==null || this.getModel().getDataEntity().getPkValue()==null) {
		} else {
			Long pk = this.getModel().getDataEntity().getLong("id");
			String materialidsql = "select fmaterialid from t_mds_fcdatatsentry where fid = ?";
			String fromid = ((BillView)this.getView()).getEntityId();
			if ("mds_mdsplandatahistory".equals(fromid)) {
				materialidsql = "select fmaterialid from t_mds_fcdatatsentry_kz where fid = ?";
			}
			DataSet ds = DB.queryDataSet("queryFcData", pur, materialidsql,new Object[] { pk });
			Iterator<Row> iteratorfc = ds.iterator();
			
			try {
				while(iteratorfc.hasNext()) {
	                Row row = iteratorfc.next();
	                Long materialid = row.getLong("fmaterialid");
	                idSet.add(materialid);
				}
			} finally {
				// 必须手动关闭DataSet，或使用try(){}
                ds.close();
			}
			
		}
		log.info("mds_plandata开始缓存 nodeSpanListThreadLocal  entryentity加载完毕  长度 ...."+idSet.size());

		if(idSet.size()==0) {
			idSet.add(new Long(999999999));
		}
		
		QFilter filter = new QFilter("id","in",idSet);
		
		return new QFilter[] {filter};
	}
	
	/**
	 * New bills start without the modify button; afterBindData later shows or hides it by bill
	 * status.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		 this.getView().setVisible(Boolean.FALSE, new String[] {"bar_modify"});
	}

	
	/**
	 * lockChildEntry runs after save and, in the "submit" branch, after submit.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Both column operations open the same calendar dialog; only the callback action id
		// ("newcolumn" or "delcolumn") tells closedCallBack which one to run.
		FormOperate source = (FormOperate) args.getSource();
		String operatekey = source.getOperateKey();
		if (CO_ADDCOLUMN.equals(operatekey)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(CO_PLANDATACALENDAR);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), CO_NEWCOLUMN);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		} else if (CO_DELCOLUMN.equals(operatekey)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(CO_PLANDATACALENDAR);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), CO_DELCOLUMN);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		} else if (StringUtils.equals("modify", operatekey)) {
			// A bill in status "C" is set back to "A", saved directly, loses its "fcvrnopen"
			// parameter and is refreshed. The status write-back to the demand plan then runs for
			// any status and needs fcvrnnum to be set.
			DynamicObject dynamicObject = this.getModel().getDataEntity(true);
			String billstatus = dynamicObject.getString("billstatus");
			if (StringUtils.equals(billstatus, "C")) {
				dynamicObject.set("billstatus", "A");
				SaveServiceHelper.update(dynamicObject);
				this.getView().getFormShowParameter().getCustomParams().remove("fcvrnopen");
				this.getView().invokeOperation("refresh");
			}
			// 版本反写至需求计划
			PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(dynamicObject.getDynamicObject("fcvrnnum").getString("number"));
			
		} else if (StringUtils.equals("submit", operatekey)) {
			// A submitted bill whose status has already reached "C" gets its modify button back.
			DynamicObject dynamicObject = this.getModel().getDataEntity();
			String billstatus = dynamicObject.getString("billstatus");
			if (StringUtils.equals(billstatus, "C")) {
				 this.getView().setVisible(Boolean.TRUE, new String[] {"bar_modify"});

			}
			this.lockChildEntry();
			
		} else if (StringUtils.equals("fastphotoset", operatekey)) {
			// Opens the snapshot settings dialog with this form's id, the version id when one is
			// chosen, and edit mode; the result returns under action "fastphotoset".
			FormShowParameter form = new FormShowParameter();
			form.setFormId("mds_fastphotoset");
			form.getOpenStyle().setShowType(ShowType.Modal);
			form.setCloseCallBack(new CloseCallBack(this, "fastphotoset"));
			BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
			form.setCustomParam("entityNumber", bsp.getFormId());
			
			DynamicObject fcvrnnum = (DynamicObject) this.getModel().getValue("fcvrnnum");
			if(null != fcvrnnum) {
				form.setCustomParam("fcvrnnumId", (Long)fcvrnnum.getPkValue());
			}
			form.setCustomParam("openType", "edit");
			
			this.getView().showForm(form);
			
		}else if (StringUtils.equals("collapseall", operatekey)) {
			// Collapse and expand act only on the client tree grid; the data is not touched.
			TreeEntryGrid entryGrid = this.getControl(CO_ENTRYENTITY);
			entryGrid.setCollapse(true);
		}else if (StringUtils.equals("expandall", operatekey)) {
			TreeEntryGrid entryGrid = this.getControl(CO_ENTRYENTITY);
			entryGrid.setCollapse(false);
		} else if("save".equals(operatekey)||"submit".equals(operatekey)) {
			this.lockChildEntry();
		}


		
	}

	/**
	 * The snapshot callback acts only when "op" is 1. Every other callback needs a version on the
	 * header, because the cycle type and weekday come from it. Added ranges are filtered to the
	 * version's cycle dates, while deletions pass the raw range because removal matches exact
	 * target dates only.
	 */
	@Override
	 public void closedCallBack(ClosedCallBackEvent closed) {
		String actionid = closed.getActionId();
		if("fastphotoset".equals(actionid)) {
			Map<String,Object> csettings = (Map)closed.getReturnData();
			if(csettings==null || csettings.get("op")==null) {
				return;
			}
			Integer action = (Integer)csettings.get("op");
			switch(action) {
				case 1:
					this.runfp(csettings, this.getView());//1.执行
					break;
				default:
					break;
			}
	    } else {
	    	
	    	String cycle = null;
	    	String dayOfWeek = "Mon";
	    	DynamicObject cvrnnum = this.getModel().getDataEntity().getDynamicObject("fcvrnnum");
			if(cvrnnum==null) {
				return;
			}else {
				// 周期
				cycle = cvrnnum.getString("cytype");
				dayOfWeek = cvrnnum.getString("dayofweek");
			}
			if (CO_NEWCOLUMN.equals(actionid)) {
				Map<String,Object> csettings = (Map)closed.getReturnData();
				if(csettings!=null) {
					String operate = (String)csettings.get("op");
					// Unlike the snapshot callback's Integer, this dialog returns "op" as a
					// String, and only "ok" applies the range.
					if(operate.equals("ok")) {
						Date start = (Date)csettings.get("starttime");
						Date end = (Date)csettings.get("endtime");
						List<Date> betweendates = DateUtil.getBetweenDates(start, end);
						// 根据日历生成表格字段，按照输入的日期区间，计算出符合规定的日期
						betweendates = this.getDetailDate(betweendates,cycle,dayOfWeek);
						this.distributionLocation(betweendates,false,false);
					}
				}
			} else if (CO_DELCOLUMN.equals(actionid)) {
				Map<String,Object> csettings = (Map)closed.getReturnData();
				if(csettings!=null) {
					String operate = (String)csettings.get("op");
					if(operate.equals("ok")) {
						Date start = (Date)csettings.get("starttime");
						Date end = (Date)csettings.get("endtime");
						List<Date> betweendates = DateUtil.getBetweenDates(start, end);
						this.distributionLocation(betweendates,true,false);
					}
				}
			}
	    }
		
	} 
	
	/**
	 * A running type of "0" takes an immediate snapshot; any other value, including null, creates
	 * a job and a plan and enables the schedule. The notification appears only when a view is
	 * passed, and the method returns null in every case.
	 */
	private String runfp(Map<String,Object> csetting,IFormView fv) {
		String rt = (String)csetting.get("runningtype");
		if("0".equals(rt)) {
			FastPhotoUtils.runFastPhotoImediatly(csetting);
		} else {
			String jobId = FastPhotoUtils.createJob(csetting);
			String scheduleId = FastPhotoUtils.createPlan(jobId,csetting);
			ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
			scheduleManager.enableSchedule(scheduleId);
		}
		if(fv!=null) {
			fv.showSuccessNotification(ResManager.loadKDString("快照任务已成功分发。","FCPlanDataColumnentryPlugin_0", "mmc-mds-formplugin", new Object[0]));
		}
		return null;
	}
	
	@Override
	 public void createNewData(BizDataEventArgs e) {
		// 将没用到的数量字段隐藏
		this.hideAllQtyColumn();
		
	} 
	
	// 根据元数据获取属性值
	private List<EntityItem<?>>   getMetaCategoryField() {
		try {
			String entityId = MetadataDao.getIdByNumber(CO_MDS_PLANDATA, MetaCategory.Entity);
			EntityMetadata xEntityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,	MetaCategory.Entity);
			return xEntityMetadata.getItems();
		} catch (Exception e) {
			throw new KDBizException(
					ResManager.loadKDString("该实体对象的元数据已失效或弃用，系统无法读取该元数据。", "FCPlanDataColumnentryPlugin_1",
							"mmc-mds-formplugin", new Object[0]));
		}
	}
	
	// 将元数据中的明细值全部隐藏。
	 private void hideAllQtyColumn() {
		List<EntityItem<?>> items = this.getMetaCategoryField();
		for (EntityItem<?> item : items) {
			String key = item.getKey();
			if(key.contains(CO_QTY)) {
				this.getView().setVisible(Boolean.FALSE, new String[]{key});
			}
			if(key.contains(CO_RECEIVE)) {
				this.getView().setVisible(Boolean.FALSE, new String[]{key});
			}
		}
	}
	
	/**
	 * Copies the version number into billno and clears billno's changed flag, so the copy does not
	 * count as an edit. If the version already has an mds_plandata and the view is a BillView,
	 * that bill is loaded and the method stops. Otherwise the version's dates are distributed with
	 * receipt columns. When the bill exists but the view is not a BillView, the detail entry is
	 * kept.
	 */
	@Override
	public void afterF7Select(AfterF7SelectEvent e) {
		if (e.getSource() instanceof MaterielEdit) {
		}
		DynamicObject cvrnnum = this.getModel().getDataEntity().getDynamicObject(CO_FCVRNNUM);
		if(cvrnnum==null) {
			return;
		}else {
			this.getModel().getDataEntity().set("billno", cvrnnum.getString("number"));
			// The property's ordinal is needed to address billno in the entity's change-state
			// flags.
			int ordinal = this.getModel().getProperty("billno").getOrdinal();
			this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false); 
		}
		
		QFilter filter = new QFilter("fcvrnnum","=",cvrnnum.getPkValue());
		QFilter[] filters = {filter};
		// 删除之前的数据
		this.getModel().deleteEntryData("dateentity");
		DynamicObjectCollection colls = QueryServiceHelper.query("mds_plandata", "id", filters);
		
		if(colls.size()>0) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(colls.get(0).getLong("id"), "mds_plandata");
			if(this.getView() instanceof BillView) {
				((BillView)this.getView()).load(obj.getPkValue());
				this.getView().updateView(CO_ENTRYENTITY);
				return;
			}
		} else {
			this.refreshHeadAndEntry();
		}
		
		List<Date> dates = this.getDateByVersionInfo();
		this.distributionLocation(dates,false,true);
		this.showHisData();
	}

	private void refreshHeadAndEntry() {
		// 删除之前的数据
		this.getModel().deleteEntryData(CO_ENTRYENTITY);
	}

	// 动态实现行表插删  
		private void delDistributionLocation(List<Date> dates) {
			DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);
			DynamicObjectCollection collfields = this.getModel().getEntryEntity(CO_ENTRYENTITY);

			List<Integer> resultInt = new ArrayList<>();
			List<String> delfield = new ArrayList<>();
			
			for(Date date  : dates) {
				for(int n=0;n<colls.size();n++) {
					Date targetdate = colls.get(n).getDate(CO_TARGETDATE);
					String fieldkey = colls.get(n).getString(CO_FIELDKEY);
					if(date.compareTo(targetdate)==0) {
						resultInt.add(n);
						delfield.add(fieldkey);
					}
				}
			}
			
			// 将字段重设为0
			for(String key : delfield) {
				for(DynamicObject obj : collfields) {
					obj.set(key,BigDecimal.ZERO);
					this.setSummaryQty(obj);
				}
			}
			
			// deleteEntryRows takes an int array, so the collected indexes are unboxed.
			int []resultTmp= resultInt.stream().mapToInt(Integer::valueOf).toArray();

			this.getModel().deleteEntryRows(CO_DATEENTITY,resultTmp);	
			this.getView().updateView(CO_ENTRYENTITY);
			
		}
	
	/**
	 * Builds the pool of free qty keys in metadata item order, minus every key already used in
	 * dateentity, then sorts the given dates in place and skips those already present. Each
	 * remaining date takes the first free key. Example: with qty1 and qty2 in use, two new dates
	 * take the next two keys left in the pool, in date order.
	 */
	private void updateDistributionLocation(List<Date> dates) {
		List<EntityItem<?>> items = this.getMetaCategoryField();
		List<String> metaQtyField = new ArrayList<String>();
		Map<Date,Object[]> dateEntityMap = new HashMap<>();
		List<Date> resultDate = new ArrayList<>(); 


		for (EntityItem<?> item : items) {
			String key = item.getKey();
			if(key.contains(CO_QTY)) {
				metaQtyField.add(key);
			}
		}
		// 查询日期对照行
		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);
		for(DynamicObject obj : colls) {
			String fieldkey = obj.getString(CO_FIELDKEY);
			Date targetdate = obj.getDate(CO_TARGETDATE);
			Integer seq = obj.getInt(CO_SEQ);
			Object[] value = {fieldkey,seq};
			dateEntityMap.put(targetdate, value);
			metaQtyField.remove(fieldkey);
		}
		
		// 按照日期排序
		Collections.sort(dates,new Comparator<Date>() {
			@Override
			public int compare(Date o1, Date o2) {
				return o1.compareTo(o2);}
		});
		for(Date date:dates) {
			if(!dateEntityMap.containsKey(date)) {
				resultDate.add(date);
			}
		}
		
		// Setter rows are numbered from 0 and are appended after the existing dateentity rows by
		// batchCreateNewEntryRow.
		TableValueSetter vs = new TableValueSetter();
		int row = 0;
		for(Date date :resultDate) {
			 String fieldkey = metaQtyField.get(0);
			 vs.set(CO_FIELDKEY, fieldkey, row);
			 vs.set(CO_TARGETDATE, date, row);
			 vs.set(CO_DELIVERYCOLUMN,Boolean.FALSE, row);
			 metaQtyField.remove(fieldkey);
			 row++;
		 }
		
		((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(CO_DATEENTITY,vs);
		
	}
		
	/**
	 * Needs a version on the header. A daily cycle ("0") takes DateUtil's dates from five days
	 * before today through yesterday. A weekly cycle ("1") takes the start date of each week in
	 * the last 35 days, except the current week's Monday. Other cycles add nothing.
	 */
	private void createReceiveLocation() {
		String cycle = this.getModel().getDataEntity().getDynamicObject("fcvrnnum").getString("cytype");		
		int preday = 0;
		List<Date> listdate = new ArrayList<>();
		if("0".equals(cycle)) {
			preday = CO_RECEIVECOUNT*-1;
			Calendar startcal = Calendar.getInstance();
			startcal.add(Calendar.DAY_OF_YEAR,-1);
			Date endtime = startcal.getTime();
					
			startcal.add(Calendar.DAY_OF_YEAR,preday);
			Date starttime = startcal.getTime();
			listdate = DateUtil.getBetweenDates(starttime, endtime);
		} else if ("1".equals(cycle)) {
			preday = (FCPlanDataAdjustPlugin.CO_RECEIVECOUNT+1)*-7;
			Calendar startcal = Calendar.getInstance();
			Date endtime = startcal.getTime();
					
			startcal.add(Calendar.DAY_OF_YEAR,preday);
			Date starttime = startcal.getTime();
			List<Map<String,Object>> historyDate = DateUtil.getBetweenWeeks(starttime, endtime);
			for(Map<String,Object> map: historyDate) {
				Date startdate = (Date)map.get("startDate");
				Date currWeekMondy = DateUtil.findMondayCurrentWeek(endtime);
				if(currWeekMondy.compareTo(startdate)!=0){
					listdate.add(startdate);
				}
			}
		}
		 List<EntityItem<?>> items = this.getMetaCategoryField();
		 List<String> metaQtyField = new ArrayList<String>();
		 Map<Date,Object[]> dateEntityMap = new HashMap<>();
		 List<Date> resultDate = new ArrayList<>(); 
		 
		
		 for (EntityItem<?> item : items) {
			 String key = item.getKey();
			 if(key.contains(CO_RECEIVE)) {
				 metaQtyField.add(key);
			 }
		 }
		 // 查询日期对照行
		 DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);
		 for(DynamicObject obj : colls) {
			 String fieldkey = obj.getString(CO_FIELDKEY);
			 Date targetdate = obj.getDate(CO_TARGETDATE);
			 Integer seq = obj.getInt(CO_SEQ);
			 Object[] value = {fieldkey,seq};
			 dateEntityMap.put(targetdate, value);
			 metaQtyField.remove(fieldkey);
		 }
		 
		 // 按照日期排序
		 Collections.sort(listdate,new Comparator<Date>() {
			 @Override
			 public int compare(Date o1, Date o2) {
				 return o1.compareTo(o2);}
			 });
			 for(Date date:listdate) {
			 if(!dateEntityMap.containsKey(date)) {
				 resultDate.add(date);
			 }
		 }

		 // Receipt dates take keys from the "receive" pool and are flagged as delivery columns;
		 // once the pool is empty, further dates are dropped.
		 TableValueSetter vs = new TableValueSetter();
		 int row = 0;
		for(Date date :resultDate) {
			 if(metaQtyField.size()>0) {
				 String fieldkey = metaQtyField.get(0);
				 vs.set(CO_FIELDKEY, fieldkey, row);
				 vs.set(CO_TARGETDATE, date, row);
				 vs.set(CO_DELIVERYCOLUMN,Boolean.TRUE, row);
				 metaQtyField.remove(fieldkey);
				 row++;
			 }
		 }

		 ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(CO_DATEENTITY,vs);
	}
		 
	/**
	 * Runs either the delete path or the add path. isAuto adds receipt columns as well and is set
	 * only when a version is chosen. The cache update, column rebuild and history refresh follow
	 * either path.
	 */
	private void distributionLocation(List<Date>  dates, boolean isDel,boolean isAuto) {
		if(isDel) {
			this.delDistributionLocation(dates);
		} else {
			// 动态实现行表插删  
			updateDistributionLocation(dates);	
			// 生成收货列
			if(isAuto) {
				createReceiveLocation();
			}
		}
		((AbstractFormDataModel)this.getModel()).updateCache();
		this.sortDateCompartTable();
		this.showHisData();
	}
	

	/**
	 * On save or submit, cancels with a tip when no version is chosen. Otherwise it clears the
	 * version's mds_plandata entries and copies every property, by name, from the form's rows into
	 * new rows. Child detail rows (pid > 0) are skipped, so only top-level rows are stored. A
	 * failed save cancels the form operation and shows the result.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate)args.getSource();
		if("save".equals(operate.getOperateKey()) || "submit".equals(operate.getOperateKey())) {
			// 保存时，把PlanData中的明细信息全部重建
			DynamicObject version = (DynamicObject)this.getModel().getValue("fcvrnnum");
			if(version==null) {
				 this.getView().showTipNotification(ResManager.loadKDString("“版本号”为空，请给其赋值。", "FCPlanDataColumnentryPlugin_4", "mmc-mds-formplugin", new Object[0]));
				 args.setCancel(true);
				 return;
			}
			// A version without plan data yet gets a new mds_plandata.
			DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle("mds_plandata", new QFilter[] {new QFilter("fcvrnnum", "=", version.getPkValue())});
			if(mds_plandata==null) {
				mds_plandata = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
				mds_plandata.set("billno", this.getModel().getValue("billno"));
				mds_plandata.set("fcvrnnum", version);
			}
			// 滚动窗口
			DynamicObjectCollection dateentity = this.getModel().getEntryEntity(CO_DATEENTITY);
			// 详情
			DynamicObjectCollection detailentry = this.getModel().getEntryEntity(CO_ENTRYENTITY);
			// 目标的值
			DynamicObjectCollection targetdateentity = mds_plandata.getDynamicObjectCollection(CO_DATEENTITY);
			
			// 详情
			DynamicObjectCollection targetdetailentry = mds_plandata.getDynamicObjectCollection(CO_ENTRYENTITY);
			
			// 先删除数据
			targetdateentity.clear();
			targetdetailentry.clear();
			
			// The target collections' own property lists drive the copy, so only properties
			// defined on mds_plandata's entries are carried over.
			DataEntityPropertyCollection targetdateentityProperties = targetdateentity.getDynamicObjectType().getProperties();
			DataEntityPropertyCollection targetdetailentryProperties = targetdetailentry.getDynamicObjectType().getProperties();
			
			for(DynamicObject old : dateentity) {
				DynamicObject addNew = targetdateentity.addNew();
				for(IDataEntityProperty property :targetdateentityProperties) {
					addNew.set(property.getName(),old.get(property.getName()));
				}
			}
			
			for(DynamicObject old : detailentry) {
				if(old.getLong("pid")>0) {
					continue;
				}
				DynamicObject addNew = targetdetailentry.addNew();
				for(IDataEntityProperty property :targetdetailentryProperties) {
					addNew.set(property.getName(),old.get(property.getName()));
				}
			}
			
			// The filled collections are set back on the bill before saveOperate.
			mds_plandata.set(CO_DATEENTITY,targetdateentity);
			mds_plandata.set(CO_ENTRYENTITY, targetdetailentry);
		    
			OperationResult result = SaveServiceHelper.saveOperate("mds_plandata",new DynamicObject[]{mds_plandata},OperateOption.create());
		    if(!result.isSuccess()) {
		    	args.setCancel(true);
		   		this.getView().showOperationResult(result);
		    }

		}
	}
	
	/**
	 * When the model has changes, it runs save first; a failed save cancels the current operation.
	 * After a successful save it cancels the current operation and calls submit again with
	 * "ignoreValidation" set.
	 */
	@SuppressWarnings("unused")
	private void afterSubmit(BeforeDoOperationEventArgs args) {
		// 当数据变更后，后台调用保存
		if ( this.getModel().getDataChanged()) {
            OperationResult re = this.getView().invokeOperation("save");
			if (re.isSuccess() == false) {
				args.setCancel(true);
				return;
			} else {
				args.setCancel(true);
				OperateOption saveOption = OperateOption.create();
				saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
				this.getView().invokeOperation("submit", saveOption);
			}
		}
	}
	
	// 查询日期对照行
		 private void sortDateCompartTable() {
			this.hideAllQtyColumn();
			DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);
			Collections.sort(colls,new Comparator<DynamicObject>() {
				@Override
				 public int compare(DynamicObject obj1, DynamicObject obj2) {
					 Date o1 = obj1.getDate("targetdate");
					 Date o2 = obj2.getDate("targetdate");
					 return o1.compareTo(o2);}
				});
			
			List<GridConfigurationRow> coltype = new ArrayList<GridConfigurationRow>();
			coltype.addAll(PlanDataToFcDataTranUtil.getFixColumn(this.getView().getFormShowParameter().getFormId()));

			for(DynamicObject obj : colls) {
				GridConfigurationRow gridrow = new GridConfigurationRow();
				gridrow.setFieldKey(obj.getString("fieldkey"));
				gridrow.setFieldName(new LocaleString(obj.getString("targetdate")));
				coltype.add(gridrow);
			}
			
			GridConfigRenderUtils.renderGridConfig(this.getView(), CO_ENTRYENTITY, coltype);
			
			for(DynamicObject obj : colls) {
				String fieldkey = obj.getString(CO_FIELDKEY);
				Date targetdate = obj.getDate(CO_TARGETDATE);
				// Each dateentity field key must name a QtyEdit control on this form, because the
				// control is cast and used without a check.
				QtyEdit qty = this.getControl(fieldkey);
				 DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");  
				 String formatDateStr = dFormat.format(targetdate);
				if(fieldkey.indexOf("receive")>=0) {
					 qty.setCaption(new LocaleString(formatDateStr));
					this.getView().setVisible(Boolean.FALSE, new String[]{fieldkey});
				} else {
		    		 qty.setCaption(new LocaleString(formatDateStr));
		    		this.getView().setVisible(Boolean.TRUE, new String[]{fieldkey});
		    	}
			}
		}


	
	
	
	/**
	 * Needs a version on the header, and a period of 0 is treated as 1. The format-then-parse
	 * round trip drops the time of day, so 14:35 today becomes 00:00 today. A weekly cycle first
	 * moves start back to this week's Monday. Cycle types other than "0", "1" and "3" return null.
	 */
	private List<Date> getDateByVersionInfo(){
		DynamicObject cvrnnum = this.getModel().getDataEntity().getDynamicObject(CO_FCVRNNUM);
		String cycletype = cvrnnum.getString(CO_CYTYPE);
		String dayofweek = cvrnnum.getString("dayofweek");
		// 周期 默认为覆盖一个周期
		int period = cvrnnum.getInt(CO_PERIODS)==0?1:cvrnnum.getInt(CO_PERIODS);
		List<Date> workdates = DateUtil.getWorkDates(cycletype,period);
		SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
		String startForm = sim.format(Calendar.getInstance().getTime());
		Date start = null;
		try {
			start = sim.parse(startForm);
		} catch (ParseException e) {
			throw new KDException(e, new ErrorCode("FCPlanDataColumnentryPlugin", ExceptionUtils.getExceptionStackTraceMessage(e)));
		}
		switch(cycletype){
			case "0":
				return DateUtil.findCustomStart(start,workdates,period);
			case "1":
				// 判断是否是周一
	    		if(!DateUtil.currentIsMonday(start)) {
	    			start = DateUtil.findMondayCurrentWeek(start);
	    		}
	    		List<Date> mondays = DateUtil.findMonday(start,workdates,period);
				return DateUtil.getMondaysOffset(mondays,dayofweek);
			case "3":
				return DateUtil.getMonthOffset(workdates,dayofweek);
		}
		return null;
	}
	
	 
	 /**
	  * Narrows a chosen date range to the version's cycle: daily keeps every date, while weekly
	  * and monthly keep only dates that DateUtil's offset lists also contain. Any other cycle type
	  * returns null.
	  */
	 private List<Date> getDetailDate(List<Date> workdates,String cycletype,String dayOfWeek){
		 switch(cycletype){
		 		      case "0":
		 		    	  return workdates;
		              case "1":     
				      List<Date> mondaysOffset = DateUtil.getMondaysOffset(workdates,dayOfWeek);
				      return workdates.stream().filter(mondaysOffset::contains).collect(Collectors.toList());

				      case "3":
				      List<Date> monthOffset = DateUtil.getMonthOffset(workdates,dayOfWeek);
				      return workdates.stream().filter(monthOffset::contains).collect(Collectors.toList());
		 }
		 return null;
	 }
    
	 /**
	  * Columns are hidden before data is bound; sortDateCompartTable later shows the ones used by
	  * dateentity.
	  */
	 @Override
	 public void beforeBindData(EventObject e) {
		 this.hideAllQtyColumn();
	 }
	 
	 /**
	  * Applies a version passed as a custom parameter, rebuilds the columns and recomputes each
	  * summary directly on the row objects. It shows the modify button unless the bill is in
	  * status "A", then fills history. In view mode, an audit-flow scene disables the row buttons,
	  * while any other scene hides the row and column buttons.
	  */
	 @Override
	public void afterBindData(EventObject e) {
		if (!(this.getView().getFormShowParameter().getCustomParam("fcvrnnum") == null)) {
			Object vrn = this.getView().getFormShowParameter().getCustomParam("fcvrnnum");
			this.getModel().setValue("fcvrnnum", vrn);
		}
		this.sortDateCompartTable();
		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_ENTRYENTITY);
		
		for(DynamicObject obj : colls) {
			this.setSummaryQty(obj);
		}
	    String billstatus = this.getModel().getDataEntity().getString("billstatus");
	    if ("A".equals(billstatus)) {
	    	this.getView().setVisible(Boolean.FALSE, new String[] {"bar_modify"});
	    } else {
	    	this.getView().setVisible(Boolean.TRUE, new String[] {"bar_modify"});
	    }
	    this.showHisData();
	    // Cleared after the summary and history writes, so opening a bill does not report it as
	    // changed.
	    this.getModel().setDataChanged(false);
	    this.getView().updateView(CO_ENTRYENTITY);
	    
	    // 对于非草稿态的单据，除审批流外新增按钮隐藏
	    
	    OperationStatus status = this.getView().getFormShowParameter().getStatus();
	    if (OperationStatus.VIEW.equals(status)) {
	        String scene = (String)this.getView().getFormShowParameter().getCustomParam("SCENE");
	           Container container = this.getControl("tabpageap");
	           if ("AUDITFLOW".equals(scene)) {
	               container.getView().setEnable(Boolean.FALSE, new String[] {"newentry"});
	               container.getView().setEnable(Boolean.FALSE, new String[] {"delentry"});
	           } else {
	        	   container.getView().setVisible(Boolean.FALSE, new String[] {"newentry"});
	        	   container.getView().setVisible(Boolean.FALSE, new String[] {"delentry"});
	        	   container.getView().setVisible(Boolean.FALSE, new String[] {"delcolumn"});
	        	   container.getView().setVisible(Boolean.FALSE, new String[] {"newcolumn"});
	           }
	    }

	    this.lockChildEntry();
	}
	 
	 
	 /**
	  * Expands the tree, then disables every field of each row with pid > 0 and paints those rows
	  * grey. Because entries are copied into mds_plandata without child rows, such rows are
	  * read-only here.
	  */
	 private void lockChildEntry() {
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		TreeEntryGrid entryGrid = this.getControl(CO_ENTRYENTITY);
		entryGrid.setCollapse(false);
		 
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObjectCollection colls2 = dataEntity.getDynamicObjectCollection("entryentity");
		int i = 0;
		List<Integer> child = new ArrayList<>(16);
		for (DynamicObject row : colls2) {
			for (FieldEdit edit : entryGrid.getFieldEdits()) {
				if(row.getLong("pid")>0) {
					getView().setEnable(Boolean.FALSE, i,new String[] { edit.getFieldKey() });
					child.add(i);
				}
			}
			i++;
		}
		int[] rowIndex = new int[child.size()];
		for (int j = 0;j < child.size();j++) {
			rowIndex[j] = child.get(j);
		}
		ClientActions.createRowStyleBuilder().setRows(rowIndex).setBackColor("#e5e5e5").buildStyle().build().invokeControlMethod(proxy, "entryentity");
		 
	 }
	 
	 
	/**
	 * Builds the row's history key from the key fields of the version type and reads its list from
	 * the thread's cache. Values are written from hisqty9 downwards, and anything past hisqty1 is
	 * ignored. A null value keeps its slot: [5, null, 7] gives hisqty9 = 5, leaves hisqty8
	 * unchanged and sets hisqty7 = 7. Without a list, hisqty1 to hisqty9 are set to 0.
	 */
	private void setMaterialHisData(DynamicObject entry) {
		DynamicObject dy = this.getModel().getDataEntity(true);
		String vertype = dy.getString("fcvrnnum.vertype");
		List<String> uniqueKeyList = PlanDataFieldsSetter.getHisDataKey(vertype);
		String id = MDSHistoryDataHelper.buildHistoryKey(uniqueKeyList,entry);
		Map<String,List<BigDecimal>>  valueMap = nodeHisDataThreadLocal.get();
		List<BigDecimal> valList = null;
		if(valueMap!=null) {
			valList = valueMap.get(id);
		}
		if(valList!=null && !valList.isEmpty()) {
			Iterator<BigDecimal> it = valList.iterator();
			int index = 9;
			while(it.hasNext()) {
				BigDecimal v = it.next();
				if(null != v && index>0) {
					entry.set("hisqty"+index,v);
				}
				
				index--;
			}
		}else {
			for(int i = 9;i>0;i--) {
				entry.set("hisqty"+i,0d);
			}
		}	
	}
	 
    
	 
	 /**
	  * Each grid bind rebuilds the date columns and history columns, because the grid config is
	  * rendered at run time.
	  */
	 @Override
	 public void entryGridBindData(EntryGridBindDataEvent e) {
		 this.sortDateCompartTable();
		 this.showHisData();
	 }
	 

	 /**
	  * Reads history in its own new transaction, and only when this thread has no cached map yet;
	  * showHisData removes the map after use.
	  */
	 private void buildCacheHisData(Object vrnPk,String cytype,String dayofweek) {
		// The history query runs in a new transaction of its own, opened by requiresNew and closed
		// by the try block.
		try(TXHandle h1 = TX.requiresNew()){
			log.info("mds_plandata开始缓存 nodeHisDataThreadLocal....");
			if( nodeHisDataThreadLocal.get()==null ){
				Map<String,List<BigDecimal>> valueMap = MDSHistoryDataHelper.getHistoryDataByVersionId(vrnPk, cytype,dayofweek);//缓存一个版本的历史数据
				nodeHisDataThreadLocal.set(valueMap);
			}
			log.info("mds_plandata开始缓存 nodeHisDataThreadLocal....");
		}
	 }
	 
	 /**
	  * Acts only on mds_forecastplandata. It fills history for every row from the cache, then
	  * captions the history columns with the helper's dates in reverse order: with 3 dates, the
	  * first goes to hisqty3 and the last to hisqty1, and each one is made visible.
	  */
	 private void showHisData() {
		 String fromid = ((BillView)this.getView()).getFormId();
		 if("mds_forecastplandata".equals(fromid)) {
			 DynamicObject dy = this.getModel().getDataEntity(true);
			 String cytype = dy.getString("fcvrnnum.cytype");
			 Object vrnPk = dy.getLong("fcvrnnum.id");
			 String dayofweek = dy.getString("fcvrnnum.dayofweek");
			 DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_ENTRYENTITY);
			 /**加载版本下的历史数**/
			 if(vrnPk!=null) {
				 this.buildCacheHisData(vrnPk, cytype, dayofweek);
			 }
			 
			 for(DynamicObject obj : colls) {
				 this.setMaterialHisData(obj);
			 }
			 nodeHisDataThreadLocal.remove();
			 
			 
			 List<Date> hisDateList = MDSHistoryDataHelper.getHistoryDateByCytype(cytype,new Date(),dayofweek);
			 Iterator<Date> it = hisDateList.iterator();
			 int index = hisDateList.size();
			 StringBuilder fieldKeySb = new StringBuilder();
			 while(it.hasNext()) {
				 fieldKeySb.setLength(0);
				 fieldKeySb.append("hisqty").append(index);
				 Date targetdate = it.next();
				 String fieldkey = fieldKeySb.toString();
				 QtyEdit qty = this.getControl(fieldkey);
				 DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");  
				 String formatDateStr = dFormat.format(targetdate);
				 qty.setCaption(new LocaleString(formatDateStr));
				 this.getView().setVisible(Boolean.TRUE, new String[]{fieldkey});
				 index--;
			 }
			 
		 }
	 }
	 
	 /**
	  * The configid list is limited to the current row's material, and is left unfiltered when no
	  * material is set. The planscope list starts from a fixed filter, which is replaced by the
	  * helper's scope ids only when the current row has both a production org and a material.
	  */
	 @Override
	 public void beforeF7Select(final BeforeF7SelectEvent e) {
		 String name = e.getProperty().getName();
		 if("configid".equals(name)) {
			 ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			 int rowIndex = this.getModel().getEntryCurrentRowIndex(CO_ENTRYENTITY);
			 DynamicObject material = (DynamicObject)this.getModel().getValue("material",rowIndex);
			 if(material!=null) {
				 QFilter filter = new QFilter("material","=",material.getPkValue());
				 showParameter.getListFilterParameter().setFilter(filter);
			 }
		 }else if("planscope".equals(name)) {
			 ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			 int rowIndex = this.getModel().getEntryCurrentRowIndex(CO_ENTRYENTITY);
			 DynamicObject prodorg = (DynamicObject)this.getModel().getValue("prodorg",rowIndex);
			 DynamicObject material = (DynamicObject)this.getModel().getValue("material",rowIndex);
			 QFilter filter = new QFilter("1","=",2);
			 if(prodorg!=null && material!=null) {
				 List<Long> planScopeIds = FCPlanDataHelper.getPlanScopeIds(prodorg.getLong("id"), material.getLong("id"));
				 filter = new QFilter("id","in",planScopeIds);
			 }
			 
			 showParameter.getListFilterParameter().setFilter(filter);
		 }
		 
		 
	 }
	 
	   
}
