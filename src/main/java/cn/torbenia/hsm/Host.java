/*
 * Holds the connection settings for one HSM endpoint as a mutable bean; constructors and setters
 * store values as given, without validation.
 */
package cn.torbenia.hsm;

/**
 * 配置加密机信息 hsmModel 加密机型号 linkNum 连接数 host 服务地址 port 服务端口 timeout 连接超时时间 socketProtocol TLS协议
 * keystorefile 信任库名称
 * 
 *
 */
public class Host {

    private String hsmModel;

    private Integer linkNum;

    private String host;

    private Integer port;

    private Integer timeout;

    /**
     * Starts as an empty string, not null, so instances built with the five-argument or
     * no-argument constructor report an empty TLS protocol; keystorefile below behaves the same
     * way.
     */
    private String socketProtocol = "";

    private String keystorefile = "";

    /**
     * Leaves socketProtocol and keystorefile at their empty defaults.
     */
    public Host(String hsmModel, Integer linkNum, String host, Integer port, Integer timeout) {
        this.hsmModel = hsmModel;
        this.linkNum = linkNum;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    /**
     * Sets all seven fields; passing null for either TLS field replaces its empty default with
     * null.
     */
    public Host(String hsmModel, Integer linkNum, String host, Integer port, Integer timeout, String socketProtocol,
            String keystorefile) {
        this.hsmModel = hsmModel;
        this.linkNum = linkNum;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.socketProtocol = socketProtocol;
        this.keystorefile = keystorefile;
    }

    /**
     * Leaves the five connection fields null while the two TLS fields stay empty, for the setters
     * to fill in afterwards.
     */
    public Host() {
        super();
    }

    public String getHsmModel() {
        return hsmModel;
    }

    public void setHsmModel(String hsmModel) {
        this.hsmModel = hsmModel;
    }

    public Integer getLinkNum() {
        return linkNum;
    }

    public void setLinkNum(Integer linkNum) {
        this.linkNum = linkNum;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getSocketProtocol() {
        return socketProtocol;
    }

    public void setSocketProtocol(String socketProtocol) {
        this.socketProtocol = socketProtocol;
    }

    public String getKeystorefile() {
        return keystorefile;
    }

    public void setKeystorefile(String keystorefile) {
        this.keystorefile = keystorefile;
    }

}
