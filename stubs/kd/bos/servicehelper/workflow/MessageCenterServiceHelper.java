// Stand-in for the Kingdee Cosmic platform: the message center; a sent message is kept in the store
// (entity wf_msg_message, table t_wf_message; receivers as a comma-separated list of user ids).
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo info) {
        DynamicObject msg = new DynamicObject(Meta.type("wf_msg_message"));
        msg.set("title", info.getMessageTitle());
        msg.set("content", info.getMessageContent());
        msg.set("tag", info.getMessageTag());
        msg.set("notifytype", info.getNotifyType());
        msg.set("receivers", info.getUserIds() == null ? "" : org.apache.commons.lang3.StringUtils.join(info.getUserIds(), ","));
        msg.set("sendtime", new java.util.Date());
        Orm.save(msg);
        return (Long) msg.getPkValue();
    }
}
