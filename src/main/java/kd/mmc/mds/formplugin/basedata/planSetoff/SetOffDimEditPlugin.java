/*
 * Edits set-off dimension rows in the fieldsettingentry grid. Each row pairs a field of the
 * request record entity with a field of the provider record entity. A new record starts with one
 * fixed material row, and the delete guard refuses to remove that row. Clicking a key cell builds
 * that entity's field tree and opens it in a modal selector. The close callback id then routes the
 * chosen field key back to the matching key and caption cells on the current row.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.mds.common.algorithm.util.ResourceFieldUtil;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

public class SetOffDimEditPlugin extends AbstractFormPlugin {

	/**
	 * Form opened as the modal field picker; it receives the serialized tree under the treenodes
	 * custom parameter.
	 */
	private static final String FORM_ID_FIELD_SELECT = "mds_billfieldselect";
	private static final String SELECT_FIELD_PARAM_TREE_NODES = "treenodes";
	private static final String FORM_ID_REQUEST_RECORD = "mds_requestrecord";
	private static final String FORM_ID_PROVIDER_RECORD = "mds_providerrecord";

	/**
	 * Action ids given to CloseCallBack; closedCallBack compares against them to decide whether
	 * the picked key belongs to the request side or the provider side.
	 */
	private static final String CALL_BACK_REQ_SELECT_FIELD = "callBackReqSelectField";
	private static final String CALL_BACK_PRO_SELECT_FIELD = "callBackProSelectField";

	/**
	 * The same key is used on both record entities for the fixed dimension row.
	 */
	private static final String FIELD_KEY_MATERIAL = "materiel";

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		final String[] fields = new String[] {
				"reqfieldname", "profieldname",
				"reqfieldkey", "profieldkey"
		};
		this.addClickListeners(fields);
	}

	/**
	 * 新建时插入固定设置维度
	 */
	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		// Runs only for new data, so an existing record keeps its saved rows; insertFixedDim wipes
		// the grid before adding the fixed row.
		this.insertFixedDim();
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final Control source = (Control) evt.getSource();
		final String key = source.getKey();
		// The request key cell opens the request record tree and the provider key cell opens the
		// provider record tree; other registered controls fall through with no action.
		if ("reqfieldkey".equals(key)) {
			this.showReqFieldTree();
		} else if ("profieldkey".equals(key)) {
			this.showProFieldTree();
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		final String actionId = evt.getActionId();
		final Object returnData = evt.getReturnData();
		// The action id decides which entity the returned key is resolved against; any other id is
		// ignored here.
		if (CALL_BACK_REQ_SELECT_FIELD.equals(actionId)) {
			this.writeBackReqField(returnData);
		} else if (CALL_BACK_PRO_SELECT_FIELD.equals(actionId)) {
			this.writeBackProField(returnData);
		}
	}

	/**
	 * 固定维度不可删除/forbidden
	 */
	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate operate = (FormOperate) args.getSource();
		final String operateKey = operate.getOperateKey();
		if ("deleteentry".equals(operateKey)) {
			final EntryGrid entryGrid = this.getControl("fieldsettingentry");
			final int[] selectRows = entryGrid.getSelectRows();
			// Checks every selected row, and one fixed row cancels the whole delete, so unfixed
			// rows selected with it stay too. Example: with rows 0 and 2 selected and row 0 fixed,
			// the tip names row 1 (index plus one, as users count) and nothing is deleted.
			for (final int index : selectRows) {
				final boolean fixedDim = (Boolean) this.getModel().getValue("fixeddim", index);
				// 分录为固定维度时，不允许删除
				if (fixedDim) {
					this.getView().showTipNotification(
							String.format(
									ResManager.loadKDString("分录第%s行为固定维度，不允许删除。", "SetOffDimEditPlugin_1",
											"mmc-mds-formplugin"), index + 1));
					// The loop keeps going after cancelling, so each selected fixed row gets its
					// own tip.
					args.setCancel(true);
				}
			}
		}
	}

	/**
	 * 插入固定设置维度
	 */
	private void insertFixedDim() {
		// Clearing first leaves the fixed row as the only row, even if the entry already held rows
		// when the new data was created.
		this.getModel().deleteEntryData("fieldsettingentry");
		final int rowIndex = this.getModel().createNewEntryRow("fieldsettingentry");
		// Captions come from each record entity's own metadata, so the two names can differ even
		// though both sides use the same key.
		final MainEntityType reqRecordEntityType = EntityMetadataCache.getDataEntityType(FORM_ID_REQUEST_RECORD);
		final String reqFieldCaption = ResourceFieldUtil.buildPropFullCaption(reqRecordEntityType, FIELD_KEY_MATERIAL);
		final MainEntityType proRecordEntityType = EntityMetadataCache.getDataEntityType(FORM_ID_PROVIDER_RECORD);
		final String proFieldCaption = ResourceFieldUtil.buildPropFullCaption(proRecordEntityType, FIELD_KEY_MATERIAL);

		this.getModel().setValue("fieldname",
				ResManager.loadKDString("物料编码", "SetOffDimEditPlugin_0", "mmc-mds-formplugin"), rowIndex);
		this.getModel().setValue("reqfieldkey", FIELD_KEY_MATERIAL, rowIndex);
		this.getModel().setValue("reqfieldname", reqFieldCaption, rowIndex);
		this.getModel().setValue("profieldkey", FIELD_KEY_MATERIAL, rowIndex);
		this.getModel().setValue("profieldname", proFieldCaption, rowIndex);
		this.getModel().setValue("enablestatus", true, rowIndex);
		// fixeddim is the flag beforeDoOperation reads to block deleting this row; enablestatus
		// starts switched on.
		this.getModel().setValue("fixeddim", true, rowIndex);
	}

	private void writeBackReqField(final Object returnData) {
		// Null return data means the picker closed without a choice, and the row is left
		// unchanged.
		if (returnData == null) {
			return;
		}
		final String returnDataStr = (String) returnData;
		final MainEntityType entityType = EntityMetadataCache.getDataEntityType(FORM_ID_REQUEST_RECORD);
		final String fieldCaption = ResourceFieldUtil.buildPropFullCaption(entityType, returnDataStr);
		// Writes to the grid's current row, the one focused when the key cell was clicked, because
		// the modal picker carries no row index.
		final int rowIndex = this.getModel().getEntryCurrentRowIndex("fieldsettingentry");
		this.getModel().setValue("reqfieldkey", returnDataStr, rowIndex);
		this.getModel().setValue("reqfieldname", fieldCaption, rowIndex);
	}

	private void writeBackProField(final Object returnData) {
		if (returnData == null) {
			return;
		}
		final String returnDataStr = (String) returnData;
		final MainEntityType entityType = EntityMetadataCache.getDataEntityType(FORM_ID_PROVIDER_RECORD);
		final String fieldCaption = ResourceFieldUtil.buildPropFullCaption(entityType, returnDataStr);
		// Same flow as writeBackReqField, but the key is resolved against the provider record
		// entity.
		final int rowIndex = this.getModel().getEntryCurrentRowIndex("fieldsettingentry");
		this.getModel().setValue("profieldkey", returnDataStr, rowIndex);
		this.getModel().setValue("profieldname", fieldCaption, rowIndex);
	}

	/**
	 * 显示请求字段树
	 */
	private void showReqFieldTree() {
		this.showFieldTree(FORM_ID_REQUEST_RECORD, CALL_BACK_REQ_SELECT_FIELD);
	}

	/**
	 * 显示供应记录字段树
	 */
	private void showProFieldTree() {
		this.showFieldTree(FORM_ID_PROVIDER_RECORD, CALL_BACK_PRO_SELECT_FIELD);
	}

	/**
	 * 显示字段树
	 * @param entityName 实体名
	 * @param callBackId 回调Id
	 */
	private void showFieldTree(final String entityName, final String callBackId) {
		final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		final BillTreeBuildParameter buildTreeParam = new BillTreeBuildParameter(entityType);
		// Primary key fields are included and non-physical fields are not excluded, so the picker
		// can list more than the stored columns.
		buildTreeParam.setIncludePKField(true);
		buildTreeParam.setOnlyPhysicsField(false);
		final TreeNode treeNode = this.buildBillTreeNodes(buildTreeParam);
		// The tree travels as JSON in a custom parameter, and the callback id ties the modal's
		// close back to closedCallBack.
		final String nodesJson = SerializationUtils.toJsonString(treeNode);
		final FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORM_ID_FIELD_SELECT);
		showParameter.getCustomParams().put(SELECT_FIELD_PARAM_TREE_NODES, nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, callBackId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	private TreeNode buildBillTreeNodes(final BillTreeBuildParameter parameter) {
		final MainEntityType mainType = parameter.getMainType();
		// Root node for the main entity, opened by default; its id becomes the parent of every
		// node whose parent is not among the built nodes.
		final TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());// 单据主实体
		billNode.setIsOpened(true);
		// 组装字段及子实体树节点
		final List<TreeNode> fieldNode = BillFieldEntityHelper.buildFldTreeNodes(parameter);
		// The map is filled in a full pass before linking, so a child listed ahead of its parent
		// still finds it; with duplicate ids the later node wins.
		final Map<String, TreeNode> nodeMap = new HashMap<>(16);
		for (final TreeNode node : fieldNode) {
			nodeMap.put(node.getId(), node);
		}
		for (final TreeNode node : fieldNode) {
			final TreeNode parentNode = nodeMap.get(node.getParentid());
			// Example: a node with parent id P, where no built node has id P, is re-parented to
			// the root; a node whose parent is another built node is nested under that node.
			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {
				parentNode.addChild(node);
			}
		}
		return billNode;
	}
}
