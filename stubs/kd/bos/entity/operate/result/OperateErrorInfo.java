// Stand-in for the Kingdee Cosmic platform: an error of an operation's result.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {
}
