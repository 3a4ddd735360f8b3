/*
 * Carries the log switch and log directory as a plain mutable bean.
 */
package cn.torbenia.hsm;

/**
 * 生成日志配置 Logsw 日志开关:ON：开启日志功能 OFF：关闭日志功能 logPath 日志路径:日志目录，存在时向其追加日志文件，不存在则创建，推荐使用绝对路径
 * 
 *
 */
public class LogConfig {

    /**
     * The constructor and setter assign this capitalised field without this, which works only
     * because their parameter is the lowercase logsw.
     */
    private String Logsw;

    private String logPath;

    public LogConfig(String logsw, String logPath) {
        Logsw = logsw;
        this.logPath = logPath;
    }

    public LogConfig() {
        super();
    }

    public String getLogsw() {
        return Logsw;
    }

    public void setLogsw(String logsw) {
        Logsw = logsw;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

}
