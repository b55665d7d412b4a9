/*
 * Maintains set-off field mapping rows in entryentity. Each row pairs a target field of the
 * mds_fnreport entity with a field of the bill chosen as source type. Clicking a key cell builds a
 * one-level field tree of that entity and shows it in a modal picker. closedCallBack then writes
 * the chosen key and its caption back to the current row. When the other side of the row is
 * already set, its property is handed to the tree builder as the matched property. Clearing a
 * source type or a key clears the dependent cells.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mds.common.algorithm.util.ResourceFieldUtil;
import kd.mmc.mds.common.entity.SetoffFieldSetConst;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

public class SetoffFieldSetEditPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(SetoffFieldSetEditPlugin.class);

	private static final String FORM_ID_FIELD_SELECT = "mds_billfieldselect";
	private static final String FORM_ID_FN_REPORT = "mds_fnreport";
	private static final String SELECT_FIELD_PARAM_TREE_NODES = "treenodes";

	private static final String CALL_BACK_TARGET_SELECT_FIELD = "callBackTargetSelectField"; // 冲减字段设置回调key
	/**
	 * Callback id for the source-field picker; closedCallBack checks it alongside the target one.
	 */
	private static final String CALL_BACK_SRC_SELECT_FIELD = "callBackSrcSelectField";

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		final String[] fields = new String[] {
				"targetfieldkey", "srcfieldkey",
		};
		this.addClickListeners(fields);
	}

	/**
	 * 处理源单类型及字段标识变更事件
	 */
	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final IDataEntityProperty property = e.getProperty();
		final String propName = property.getName();
		// The row comes from the first change entry only; other entries in a batched change set
		// are not looked at.
		final int rowIndex = e.getChangeSet()[0].getRowIndex();
		if ("sourcetype".equals(propName)) { // 源单类型
			// 源单类型为空时，清空源单字段
			final DynamicObject sourceType = (DynamicObject) this.getModel().getValue("sourcetype", rowIndex);
			if (sourceType == null) {
				// Both key and name are cleared because a source key is resolved against the bill
				// type it was picked from.
				this.getModel().setValue("srcfieldkey", null, rowIndex);
				this.getModel().setValue("srcfieldname", null, rowIndex);
			}
		} else if ("targetfieldkey".equals(propName)) { // 目标字段变更
			final String targetFieldKey = (String) this.getModel().getValue("targetfieldkey", rowIndex);
			// 目标字段标识为空，清空目标字段名称
			if (StringUtils.isBlank(targetFieldKey)) {
				this.getModel().setValue("targetfieldname", null, rowIndex);
			}
		} else if ("srcfieldkey".equals(propName)) { // 源单字段变更
			final String srcFieldKey = (String) this.getModel().getValue("srcfieldkey", rowIndex);
			// 源单字段标识为空，清空源单字段名称
			if (StringUtils.isBlank(srcFieldKey)) {
				this.getModel().setValue("srcfieldname", null, rowIndex);
			}
		}
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final Control source = (Control) evt.getSource();
		final String key = source.getKey();
		if ("targetfieldkey".equals(key)) { // 目标字段
			this.showTargetFieldTree();
		} else if ("srcfieldkey".equals(key)) { // 源单字段
			this.showSrcFieldTree();
		}
	}

	/**
	 * 显示目标字段树
	 */
	private void showTargetFieldTree() {
		// Target fields always come from mds_fnreport, so no row value has to be checked before
		// opening.
		this.showFieldTree(FORM_ID_FN_REPORT, CALL_BACK_TARGET_SELECT_FIELD, true);
	}

	/**
	 * 显示源单字段树
	 */
	private void showSrcFieldTree() {
		//获取当前分录行记录
		final int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		// 源单类型
		final DynamicObject sourceType = (DynamicObject) this.getModel().getValue("sourcetype", rowIndex);
		// Without a source type there is no entity to build the tree from, so the user gets a tip
		// and no popup opens.
		if (sourceType == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择“源单类型”。", "SetoffFieldSetEditPlugin_0", "mmc-mds-formplugin"));
			return;
		}
		// The source type's primary key is used directly as the entity number for the metadata
		// lookup.
		final String sourceTypeId = (String) sourceType.getPkValue();
		this.showFieldTree(sourceTypeId, CALL_BACK_SRC_SELECT_FIELD, false);
	}

	/**
	 * 显示字段树
	 *
	 * @param entityName      实体名
	 * @param callBackId      回调Id
	 * @param isSelectTarget  是否选择目标字段
	 */
	private void showFieldTree(final String entityName, final String callBackId, final boolean isSelectTarget) {
		final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		final BillTreeBuildParameter buildTreeParam = new BillTreeBuildParameter(entityType);
		buildTreeParam.setIncludePKField(true);
		buildTreeParam.setOnlyPhysicsField(false);
		final int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		if (isSelectTarget) { // 选择目标字段
			// 源单类型
			final DynamicObject sourceType = (DynamicObject) this.getModel().getValue("sourcetype", rowIndex);
			// 源单字段
			final String srcFieldKey = (String) this.getModel().getValue("srcfieldkey", rowIndex);
			// A matched property is set only when the source field still resolves on the source
			// bill; a key no longer found there leaves the tree unmatched.
			if (sourceType != null && StringUtils.isNotBlank(srcFieldKey)) {
				final String sourceTypeId = (String) sourceType.getPkValue();
				final MainEntityType srcBillMainType = EntityMetadataCache.getDataEntityType(sourceTypeId);
				final IDataEntityProperty srcFieldProp = srcBillMainType.findProperty(srcFieldKey);
				if (srcFieldProp != null) {
					buildTreeParam.setMatchedProperty(srcFieldProp);
				}
			}
		} else {
			// 已选目标字段时，按目标字段匹配源单字段
			final String targetFieldKey = (String) this.getModel().getValue("targetfieldkey", rowIndex);
			// Mirrors the target branch: a blank target key, or one not found on mds_fnreport,
			// leaves no matched property.
			if (StringUtils.isNotBlank(targetFieldKey)) {
				final MainEntityType targetBillMainType = EntityMetadataCache.getDataEntityType(FORM_ID_FN_REPORT);
				final IDataEntityProperty targetFieldProp = targetBillMainType.findProperty(targetFieldKey);
				if (targetFieldProp != null) {
					buildTreeParam.setMatchedProperty(targetFieldProp);
				}
			}
		}

		final TreeNode treeNode = this.buildBillTreeNodes(buildTreeParam, isSelectTarget);
		final String nodesJson = SerializationUtils.toJsonString(treeNode);
		final FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORM_ID_FIELD_SELECT);
		showParameter.getCustomParams().put(SELECT_FIELD_PARAM_TREE_NODES, nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, callBackId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	private TreeNode buildBillTreeNodes(final BillTreeBuildParameter parameter, final boolean isTargetField) {
		final MainEntityType mainType = parameter.getMainType();
		final TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());// 单据主实体
		// 默认展开
		billNode.setIsOpened(true);
		// Disabled, so the bill node itself is not offered as a choice.
		billNode.setDisabled(true);
		// 组装字段树节点
		List<TreeNode> fieldNodeList = BillFieldEntityHelper.buildFldTreeNodes(parameter);
		// Ids are collected only for the log line, which records the parsed ids next to the fixed
		// fields before any filtering.
		final List<String> logFieldList = fieldNodeList.stream().map(TreeNode::getId).collect(Collectors.toList());
		logger.info(String.format("冲减字段设置，解析实体得到树节点：%1$s，字段常量：%2$s", logFieldList, SetoffFieldSetConst.FIXED_FIELDS));
		// Filtering is by id prefix, one pass per fixed field: a fixed entry F removes F itself
		// and any node whose id starts with F. Nodes with a null id are dropped in this branch
		// only.
		if (isTargetField) {
			// 目标字段不能选择固定字段
			for (final String fixedField : SetoffFieldSetConst.FIXED_FIELDS) {
				fieldNodeList = fieldNodeList.stream()
						.filter(v -> v.getId() != null && !v.getId().startsWith(fixedField))
						.collect(Collectors.toList());
			}
		}
		// 显示全局字段标识
		for (final TreeNode node : fieldNodeList) {
			// Example: a node with text Qty and id qty becomes Qty(qty). Ids are appended on every
			// remaining node, even those not attached below.
			String text = node.getText();
			text += String.format("(%s)", node.getId());
			node.setText(text);
		}

		// Only nodes whose parent id is billhead are linked to the root. Entry fields and deeper
		// nodes are left out of the returned tree and so never reach the picker.
		for (final TreeNode node : fieldNodeList) {
			final String parentId = node.getParentid();
			// 挂在 billhead 节点下
			if ("billhead".equals(parentId)) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			}
		}
		return billNode;
	}

	/**
	 * 弹窗回调
	 */
	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		final String actionId = evt.getActionId();
		final Object returnData = evt.getReturnData();
		// The action id picks which entity the key is resolved against; other ids are ignored.
		if (CALL_BACK_TARGET_SELECT_FIELD.equals(actionId)) {
			this.writeBackTargetField(returnData);
		} else if (CALL_BACK_SRC_SELECT_FIELD.equals(actionId)) {
			this.writeBackSrcField(returnData);
		}
	}

	/**
	 * 选择目标字段回填
	 *
	 * @param returnData 字段key
	 */
	private void writeBackTargetField(final Object returnData) {
		// Null means the picker was closed without a choice.
		if (returnData == null) {
			return;
		}
		final String returnDataStr = (String) returnData;
		final MainEntityType entityType = EntityMetadataCache.getDataEntityType(FORM_ID_FN_REPORT);
		// The caption is built from mds_fnreport metadata for the returned key, and the current
		// row of entryentity receives both the key and the caption.
		final String fieldCaption = ResourceFieldUtil.buildPropFullCaption(entityType, returnDataStr);
		final int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		this.getModel().setValue("targetfieldkey", returnDataStr, rowIndex);
		this.getModel().setValue("targetfieldname", fieldCaption, rowIndex);
	}

	/**
	 * 选择源单字段回填
	 *
	 * @param returnData 字段key
	 */
	private void writeBackSrcField(final Object returnData) {
		if (returnData == null) {
			return;
		}
		final String returnDataStr = (String) returnData;
		final int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		// 源单类型
		final DynamicObject sourceType = (DynamicObject) this.getModel().getValue("sourcetype", rowIndex);
		// The source type is read again at close time; if it is now empty, the choice is logged
		// and dropped rather than written against no entity.
		if (sourceType == null) {
			logger.info("回写源单字段失败，源单类型为空");
			return;
		}
		final String sourceTypeId = (String) sourceType.getPkValue();
		final MainEntityType entityType = EntityMetadataCache.getDataEntityType(sourceTypeId);
		final String fieldCaption = ResourceFieldUtil.buildPropFullCaption(entityType, returnDataStr);
		this.getModel().setValue("srcfieldkey", returnDataStr, rowIndex);
		this.getModel().setValue("srcfieldname", fieldCaption, rowIndex);
	}
}
