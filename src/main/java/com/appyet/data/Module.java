package com.appyet.data;

/**
 * A module of the app: a feed, a group of feeds, a query, a podcast or a forum.
 */
public class Module {
    private long ModuleId;
    private String Guid;
    private String Name;
    private String Type;
    private String JsonData;
    private String Layout;

    public long getModuleId() { return ModuleId; }
    public void setModuleId(long moduleId) { ModuleId = moduleId; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getName() { return Name; }
    public void setName(String name) { Name = name; }
    public String getType() { return Type; }
    public void setType(String type) { Type = type; }
    public String getJsonData() { return JsonData; }
    public void setJsonData(String jsonData) { JsonData = jsonData; }
    public String getLayout() { return Layout; }
    public void setLayout(String layout) { Layout = layout; }
}
