/*
 * Carries everything HttpRequestAsyncTask needs for one call: the interface definition that
 * supplies the URL, the raw body and the parser for the response. Each constructor fills a
 * different subset of fields, and any field it does not set stays null. The parameter maps and the
 * data type are stored for callers but are not read by execute.
 */
package com.galranix.auvilink.mynetwork;

import com.galranix.auvilink.paser.BaseParser;

import java.util.Map;

public class MyRequest {

    /**
     * If this is null, execute skips parsing and the listener gets (null, null) even on a
     * successful response.
     */
    private BaseParser<?> jsonParser;
    private ServerInterfaceDefinition serverInterfaceDefinition;
    private Map<String, String> paramsMap;
    /**
     * Defaults to string, and only the DataType constructor or setDataType changes it.
     */
    private DataType dataType = DataType.string;
    private String mBody;
    private String mUrl;
    /**
     * Integer-valued parameters, set only by the boolean constructor and with no getter here.
     */
    private Map<String,Integer> mParamsMap;
    private BaseParser<?> xmlParser;

    public enum DataType {
        string,form
    }

    /**
     * Sets the body only, so the String parameter map stays null.
     */
    public MyRequest(ServerInterfaceDefinition serverInterfaceDefinition, String parmas, BaseParser<?> jparser) {
        super();
        this.serverInterfaceDefinition = serverInterfaceDefinition;
        this.mBody = parmas;
        this.jsonParser = jparser;
    }

    public MyRequest(ServerInterfaceDefinition serverInterfaceDefinition, String body, Map<String, String> paramsMap, BaseParser<?> jparser) {
        super();
        this.serverInterfaceDefinition = serverInterfaceDefinition;
        this.mBody = body;
        this.paramsMap = paramsMap;
        this.jsonParser = jparser;
    }

    /**
     * Leaves the body null, so execute skips encryption and posts a null body.
     */
    public MyRequest(ServerInterfaceDefinition serverInterfaceDefinition, Map<String, String> paramsMap, BaseParser<?> jparser) {
        super();
        this.serverInterfaceDefinition = serverInterfaceDefinition;
        this.paramsMap = paramsMap;
        this.jsonParser = jparser;
    }

    public MyRequest(ServerInterfaceDefinition serverInterfaceDefinition,
                     Map<String, String> parmasMap, BaseParser<?> jsonParser, DataType dataType) {
        super();
        this.serverInterfaceDefinition = serverInterfaceDefinition;
        this.paramsMap = parmasMap;
        this.jsonParser = jsonParser;
        setDataType(dataType);
    }

    /**
     * The boolean is never read. Without it, this constructor would erase to the same signature as
     * the three-argument Map<String, String> one.
     */
    public MyRequest(ServerInterfaceDefinition serverInterfaceDefinition,
                     Map<String, Integer> paramsMap, BaseParser<?> jsonParser, boolean isInteger) {
        super();
        this.serverInterfaceDefinition = serverInterfaceDefinition;
        this.mParamsMap = paramsMap;
        this.jsonParser = jsonParser;
    }


    public Map<String, String> getParamsMap() {
        return paramsMap;
    }

    public void setParamsMap(Map<String, String> paramsMap) {
        this.paramsMap = paramsMap;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String mBody) {
        this.mBody = mBody;
    }

    public ServerInterfaceDefinition getServerInterfaceDefinition() {
        return serverInterfaceDefinition;
    }

    public void setServerInterfaceDefinition(
            ServerInterfaceDefinition serverInterfaceDefinition) {
        this.serverInterfaceDefinition = serverInterfaceDefinition;
    }

    public BaseParser<?> getJsonParser() {
        return jsonParser;
    }

    /**
     * Returns the same field as getParamsMap.
     */
    public Map<String, String> getParmasMap() {
        return paramsMap;
    }

    public void setJsonParser(BaseParser<?> jsonParser) {
        this.jsonParser = jsonParser;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

}
