package com.solletia.nscreen.mobile.model;

import com.solletia.nscreen.mobile.upgradation.DownUtils;

import java.util.List;

/**
 * 应用项的数据模型类
 * 表示单个应用项
 * */
public class AppItem {
    
    /**
     * 应用项ＩＤ
     * */
    private String mId;
    
    /**
     * 应用项标签名称
     * */
    private List<String> mTags;
    
    /**
     * 应用项平台
     * */
    private int mPlatform;
    
    /**
     * 应用项时间
     * */
    private int mTime;
    
    /**
     * 应用项名称
     * */
    private String mName;
    
    /**
     * 应用项显示名称
     * */
    private String mDisplayName;
    
    /**
     * 应用项的版本号
     * */
    private String mEdition;
    
    /**
     * 应用项的图标
     * */
    private String mIcon;
    
    /**
     * 应用项的简介介绍
     * */
    private String mDescription;
    
    /**
     * 应用项的详细介绍
     * */
    private String mDetail;
    
    /**
     * 应用项更新信息
     * */
    private String mChangeLog;
    
    /**
     * 应用项的发行公司
     * */
    private String mReleaseCompany;
    
    /**
     * 应用项发行时间
     * */
    private String mReleaseDate;
    
    /**
     * 应用项兼容信息
     * */
    private String mCompatibility;
    
    /**
     * 应用项的示意图片
     * */
    private List<String> mImages;
    
    /**
     * 应用项的升级模式 
     * */
    private String mUpdateMode;
    
    /**
     * 应用项安装模式
     * */
    private String mInstallMode;
    
    /**
     * 应用软件包名称
     * */
    private String mPackage;
    
    /***
     * 应用的软件包名大小
     */
    private String mPackageSize;
    
    /**
     * 获取应用项名称
     * @return 应用项中的Name字段
     * */
    public String getName() {
        return mName;
    }
    
    /**
     * 设置应用项名称
     * @param name 应用项的名称
     * */
    public void setName(String name) {
        this.mName = name;
    }
    
    /**
     * 获取应用项的显示名称
     * @return 应用项中的DisplayName字段
     * */
    public String getDisplayName() {
        return mDisplayName;
    }
    
    /**
     * 设置应用项的显示名称
     * @param displayName 应用项的显示名称
     * */
    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }
    
    /**
     * 获取应用项的版本号
     * @return 应用项中的Edition字段
     * */
    public String getEdition() {
        return mEdition;
    }
    
    /**
     * 设置应用项的版本号
     * @param edition 应用项的版本号
     * */
    public void setEdition(String edition) {
        this.mEdition = edition;
    }
    
    /**
     * 获取应用项的图标图片链接路径
     * @return 应用项中的Icon字段
     * */
    public String getIcon() {
        return mIcon;
    }
    
    /**
     * 设置应用像的图标链接路径
     * @param icon  应用项的图标链接
     * */
    public void setIcon(String icon) {
        this.mIcon = icon;
    }
    
    /** 
     * 获取应用项的简略描述信息
     * @return 应用项中的Description字段
     * */
    public String getDescription() {
        return mDescription;
    }
    
    /**
     * 设置应用项的简略描述信息
     * @param description 应用项的描述信息
     * */
    public void setDescription(String description) {
        this.mDescription = description;
    }
    
    /**
     * 获取应用项的详细信息描述
     * @return 应用项中的Detail字段
     * */
    public String getDetail() {
        return mDetail;
    }
    
    /**
     * 设置应用项的详细描述信息
     * @param detail 应用项的详细描述信息
     * */
    public void setDetail(String detail) {
        this.mDetail = detail;
    }
    
    /**
     * 获取应用项的更新信息
     * @return 应用项的ChangeLog字段
     * */
    public String getChangeLog() {
        return mChangeLog;
    }
    
    /**
     * 设置应用项的更新信息
     * @param changeLog 应用项的更新描述信息
     * */
    public void setChangeLog(String changeLog) {
        this.mChangeLog = changeLog;
    }
    
    /**
     * 获取应用项的发行公司
     * @return 应用项的ReleaseCompany字段
     * */
    public String getReleaseCompany() {
        return mReleaseCompany;
    }
    
    /**
     * 设置应用项的发行公司
     * @param releaseCompany 应用项的发行公司信息
     * */
    public void setReleaseCompany(String releaseCompany) {
        this.mReleaseCompany = releaseCompany;
    }
    
    /**
     * 获取应用项的发行日期
     * @return 应用项的ReleaseDate字段
     * */
    public String getReleaseDate() {
        return mReleaseDate;
    }
    
    /**
     * 设置应用项的发行日期
     * @param releaseDate 应用项的发行日期
     * */
    public void setReleaseDate(String releaseDate) {
        this.mReleaseDate = releaseDate;
    }
    
    /**
     * 获取应用项的兼容信息 
     * @return 应用项的Compatibility字段
     * */
    public String getCompatibility() {
        return mCompatibility;
    }
    
    /**
     * 设置应用项的兼容信息
     * @param compatibility 应用的兼容信息
     * */
    public void setCompatibility(String compatibility) {
        this.mCompatibility = compatibility;
    }
    
    /** 
     * 获取应用项的应用示意图片链接路径
     * @return 应用项中的Images字段
     * */
    public List<String> getImages() {
        // The stored list itself is returned, not a copy, so a caller's changes to it show up in
        // this item.
        return mImages;
    }
    
    /**
     * 设置应用项的图片链接路径
     * @param images 应用项的图片链接
     * */
    public void setImages(List<String> images) {
        // The list is kept by reference. Later changes the caller makes to it also change this
        // item.
        this.mImages = images;
    }
    
    /**
     * 获取应用项的更新模式
     * @return 应用项的UpdateMode字段
     * */
    public String getUpdateMode() {
        return mUpdateMode;
    }
    
    /**
     * 设置应用项的更新模式
     * @param updateMode 应用升级模式
     * */
    public void setUpdateMode(String updateMode) {
        this.mUpdateMode = updateMode;
    }
    
    /**
     * 获取应用项的安装模式
     * @return 应用项的InstallMode字段
     * */
    public String getInstallMode() {
        return mInstallMode;
    }
    
    /**
     * 设置应用项的安装模式
     * @param installMode 应用项的安装模式
     * */
    public void setInstallMode(String installMode) {
        this.mInstallMode = installMode;
    }
    
    /**
     * 获取应用项的软件包名
     * @return 应用项软件包名
     * */
    public String getPackage() {
        return mPackage;
    }
    
    /**
     * 设置应用项的软件包名的名字
     * @param packageName 应用项的软件包名
     * */
    public void setPackage(String packageName) {
        this.mPackage = packageName;
    }
    
    /**
     * 获取应用项软件包名的大小
     * @return 应用项软件包名的大小
     * */
    public String getPackageSize() {
        // The size is kept as the text it arrived in and is never parsed into a number here.
        return mPackageSize;
    }
    
    /**
     * 设置软件项软件包名的大小
     * @param size 应用项软件包大小
     * */
    public void setPackageSize(String size) {
        this.mPackageSize = size;
    }
    /**
     * 获取应用的唯一id，每一个应用都有一个唯一id
     */
    public String getmId() {
        // The method name keeps the "m" prefix of the field. Renaming it means updating every
        // caller as well.
        return mId;
    }
    /**
     * 设置应用的唯一id，每一个应用都有一个唯一id
     */
    public void setmId(String mId) {
        this.mId = mId;
    }
    /**
     * 获取应用的tag标签，每一个应用都有一组标签
     */
    public List<String> getmTags() {
        // This may be null when no tags were set. The list is shared with the caller, not copied.
        return mTags;
    }
    /**
     * 设置应用的tag标签，每一个应用都可以有一组标签
     */
    public void setmTags(List<String> mTags) {
        this.mTags = mTags;
    }
    /**
     * 获取应用的平台
     */
    public int getmPlatform() {
        // Platform is a plain int, so it reads 0 when it was never set.
        return mPlatform;
    }
    /**
     * 设置应用的平台
     */
    public void setmPlatform(int mPlatform) {
        this.mPlatform = mPlatform;
    }
    /**
     * 获取应用的时间
     */
    public int getmTime() {
        // Time is held as an int, not as a date string like ReleaseDate. It reads 0 when never
        // set.
        return mTime;
    }
    /**
     * 设置应用的时间
     */
    public void setmTime(int mTime) {
        this.mTime = mTime;
    }
    
    /**
     * 获取应用的icon图标名称
     */
    public String getIconName() {
        // Returns "" when there is no icon path, or when the path is made only of slashes, since
        // split drops trailing empty strings and leaves an empty array.
        String iconName ="";
        if(mIcon!=null&&mIcon.length()>0) {
            // Every path segment is passed on, not just the last one. For example, "a/b/c.png"
            // gives ["a", "b", "c.png"].
            String[] names =mIcon.split("/");
            if(names!=null&&names.length>0) {
                iconName=DownUtils.getImagePathJsonPath(names);
            }
        }
        return iconName;
        
    }
}
