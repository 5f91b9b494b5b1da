/*
 * Holds the signed-in user's profile as a mutable bean. Its getters and setters store values
 * exactly as given, with no conversion or checks. AppUser.parseUser fills it from the server's
 * JSON, and AppUserTest shows which server keys end up in which fields.
 */
package com.cydero.seeklove2.bean;

public class User {
    /**
     * The server may send this as a string; AppUserTest sends "12" and expects the int 12.
     */
    private int id;
    private String password;
    private String sessionId;
    private String name;
    private String nickName;
    private String phone;
    private String qq;
    /**
     * The registration tests treat 1 as a man and 0 as a woman when reading the registration-limit
     * flags.
     */
    private int sex;
    /**
     * Filled from "head_image". When the server sends none, the tests expect an empty string here,
     * not null.
     */
    private String avatarUrl;
    /**
     * Filled from "head_image_status" and kept as the server's string, for example "1".
     */
    private String avatarStatus;
    /**
     * Filled from the server's "vip" string; "2" becomes 2.
     */
    private int vipType;
    private String age;
    private String signature;
    private String isBinding;
    /**
     * Holds the submitted config value, not the display label. Picking the second height in
     * ascending order stores "160".
     */
    private String height;
    /**
     * Like height, income, married, job and education hold UserConfigManager values such as "2",
     * not the labels shown to the user.
     */
    private String income;
    /**
     * Filled from the server key "marry".
     */
    private String married;
    private String province;
    private String city;
    /**
     * Job and education come from the nested "ext" object of the server's user JSON, not from its
     * top level.
     */
    private String job;
    private String education;
    private String birthday;
    private String weight;
    private String constellation;
    private String bust;
    private String qqShow;
    private String weixin;
    private String weiXinShow;
    private String phoneShow;
    /**
     * Filled from "gift_count", which the server may send as the string "3".
     */
    private int giftCount;
    private int vipBuyType;
    /**
     * Holds seconds since the epoch. The VIP tests subtract whole days of 86400 seconds from
     * currentTimeMillis()/1000. With no "vip_buy_time", hasVipRecord() is expected to be false.
     */
    private int vipBuyTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getQQ() {
        return qq;
    }

    public void setQQ(String qq) {
        this.qq = qq;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarStatus() {
        return avatarStatus;
    }

    public void setAvatarStatus(String avatarStatus) {
        this.avatarStatus = avatarStatus;
    }

    public int getVipType() {
        return vipType;
    }

    public void setVipType(int vipType) {
        this.vipType = vipType;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getIsBinding() {
        return isBinding;
    }

    public void setIsBinding(String isBinding) {
        this.isBinding = isBinding;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public String getMarried() {
        return married;
    }

    public void setMarried(String married) {
        this.married = married;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getConstellation() {
        return constellation;
    }

    public void setConstellation(String constellation) {
        this.constellation = constellation;
    }

    public void setBust(String bust) {
        this.bust = bust;
    }

    public String getQQShow() {
        return qqShow;
    }

    public void setQQShow(String qqShow) {
        this.qqShow = qqShow;
    }

    public String getWeixin() {
        return weixin;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    public String getWeiXinShow() {
        return weiXinShow;
    }

    public void setWeiXinShow(String weiXinShow) {
        this.weiXinShow = weiXinShow;
    }

    public String getPhoneShow() {
        return phoneShow;
    }

    public void setPhoneShow(String phoneShow) {
        this.phoneShow = phoneShow;
    }

    public int getGiftCount() {
        return giftCount;
    }

    public void setGiftCount(int giftCount) {
        this.giftCount = giftCount;
    }

    public int getVipBuyType() {
        return vipBuyType;
    }

    public void setVipBuyType(int vipBuyType) {
        this.vipBuyType = vipBuyType;
    }

    public int getVipBuyTime() {
        return vipBuyTime;
    }

    public void setVipBuyTime(int vipBuyTime) {
        this.vipBuyTime = vipBuyTime;
    }
}
