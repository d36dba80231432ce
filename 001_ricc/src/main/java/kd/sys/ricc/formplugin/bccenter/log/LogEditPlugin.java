/*
 * Extends the sync log bill. A toolbar button opens the developer message in a detail view with a
 * lock flag. After load, each log row is filled with details from the matching sub packet of the
 * log's data packet, and the bill is not left marked as changed.
 */
package kd.sys.ricc.formplugin.bccenter.log;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LogEditPlugin extends AbstractBillPlugIn {

  /**
   * 查看开发日志按钮。
   */
  public static final String SHOW_DEVLOG_BUTTON = "viewdevlog";

  /** 数据包中的字段：业务对象 */
  private static final String BIZ_OBJECT = "bizobject";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Without this registration, itemClick would not receive clicks from this toolbar.
    addItemClickListeners("toolbarap");
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String operationKey = evt.getOperationKey();
    if (SHOW_DEVLOG_BUTTON.equals(operationKey)) {
      LargeTextEdit devMessage = getView().getControl("devmessage");
      Map<String, Object> args = new HashMap<>(2);
      args.put("lock", true);
      devMessage.detailClick(args);
    }
  }

  @Override
  public void afterLoadData(EventObject e) {
    super.afterLoadData(e);
    //设置日志明细中的业务对象字段
    DynamicObject dataPacket=(DynamicObject)getModel().getValue("packet");
    IDataModel dataModel=this.getModel();
    DynamicObjectCollection entryLog=dataModel.getEntryEntity("synlogentry");
    // With no packet or no log rows there is nothing to fill.
    if(Objects.isNull(dataPacket)||entryLog.size()<=0) return;
    DynamicObject dataPacketInfo=BusinessDataServiceHelper.loadSingle(dataPacket.getPkValue(),"ricc_datapacket");
    DynamicObjectCollection subDataPacketCol=dataPacketInfo.getDynamicObjectCollection("subdatapacket");
    int seq;
    DynamicObject subDataPacket;
    for(int i=0;i<entryLog.size();i++){
      seq=entryLog.get(i).getInt("seq");
      // seq is 1-based and the collection is 0-based, so the log row with seq 3 reads sub packet
      // index 2. This relies on log rows and sub packets sharing the same order and count.
      subDataPacket=subDataPacketCol.get(seq-1);
      if(null!=subDataPacket && null!= subDataPacket.getDynamicObject(BIZ_OBJECT)){
        dataModel.setValue(BIZ_OBJECT,subDataPacket.getDynamicObject(BIZ_OBJECT).getString("name"),i);
        dataModel.setValue("filename",subDataPacket.getString("filename"),i);
        dataModel.setValue("packetdata",subDataPacket.getString("packetdata"),i);
        dataModel.setValue("packetdata_tag",subDataPacket.getString("packetdata_tag"),i);
        DynamicObjectCollection subDataPacketFile= (DynamicObjectCollection) subDataPacket.get("subdatapacketfile");
        // Only the first attached file's id is shown; rows without files keep the field empty.
        if(!subDataPacketFile.isEmpty()){
          long fileId=subDataPacketFile.get(0).getDynamicObject("fbasedataId").getLong("id");
          Object[] fileIds = new Object[]{fileId};
          dataModel.setValue("subdatapacketfile",fileIds,i);
        }
      }
    }
    // The values set above are display data, so the changed flag is cleared to keep the form from
    // treating them as unsaved edits.
    this.getModel().setDataChanged(false);
  }
}
