package kd.sys.ricc.business.datapacket.schedule;

/**
 * 添加到传输包任务的点击处理类：调度作业只记下其类名，由平台在用户点击后台任务时使用
 */
public class AddTaskClick {
}
