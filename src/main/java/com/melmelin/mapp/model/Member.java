/*
 * Holds one member profile as plain public fields, each paired with a constant naming its JSON
 * key. The no-argument constructor fills every field with an empty or fixed default, and parseData
 * starts from such an object and overwrites fields from a JSONObject. Any field parseData does not
 * read keeps its constructor value. Instances can be written with standard Java serialization
 * because the class is Serializable.
 */
package com.melmelin.mapp.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Member implements Serializable{
    private final String TAG = this.getClass().getSimpleName();

    public int id;
    public static final String ID = "id";
    public String username;
    public static final String USERNAME = "username";
    public String password;
    public static final String PASSWORD = "password";
    public String email;
    public static final String EMAIL = "email";
    
    public Boolean is_nomal_mem;
    public static final String IS_NOMAL_MEM = "is_nomal_mem";
    public String realname;
    public static final String REALNAME = "realname";
    public String zip_code;
    public static final String ZIP_CODE = "zip_code";
    public String address;
    public static final String ADDRESS = "address";
    public String tel;
    public static final String TEL = "tel";
    public String cellphone;
    public static final String CELLPHONE = "cellphone";
    
    public String birthday;
    public static final String BIRTHDAY = "birthday";
    public int mem_class;
    /**
     * The key for mem_class is the word class, which cannot be a Java field name, so the field and
     * key names differ; parseData reads the field through this constant.
     */
    public static final String CLASS = "class";
    public String nickname;
    public static final String NICKNAME = "nickname";
    public String group_id;
    /**
     * The key has no underscore (groupid) although the field is group_id; parseData reads it only
     * through this constant, so keep the two in step.
     */
    public static final String GROUP_ID = "groupid";
    public int sex;
    public static final String SEX = "sex";
    public Boolean is_marry;
    public static final String IS_MARRY = "is_marry";
    public String marry_date;
    public static final String MARRY_DATE = "marry_date";
    public String skype;
    public static final String SKYPE = "skype";
    
    public String company;
    public static final String COMPANY = "company";
    public String comp_unino;
    public static final String COMP_UNINO = "comp_unino";
    public String comp_tel;
    public static final String COMP_TEL = "comp_tel";
    public String comp_fax;
    public static final String COMP_FAX = "comp_fax";
    public String comp_addr;
    public static final String COMP_ADDR = "comp_addr";
    public String comp_cont;
    public static final String COMP_CONT = "comp_cont";
    public String comp_mobile;
    public static final String COMP_MOBILE = "comp_mobile";
    
    /**
     * These four keys have no field in this class, and parseData does not read them.
     */
    public static final String F_B_REG = "f_b_reg";
    public static final String EXTEND = "extend";
    public static final String NEW_PASSWORD = "new_password";
    public static final String NOW_LOGIN = "now_login";

    /**
     * Defaults: strings are empty, id and sex are 0, is_nomal_mem is true, is_marry is false and
     * mem_class is 1. These hold as given only for objects built directly, since parseData
     * overwrites most of them.
     */
    public Member() {
        this.id = 0;
        this.username = "";
        this.password = "";
        this.email = "";
        this.is_nomal_mem = true;
        this.realname = "";
        this.zip_code = "";
        this.address = "";
        this.tel = "";
        this.cellphone = "";
        this.birthday = "";
        this.mem_class = 1;
        this.nickname = "";
        this.group_id = "";
        this.sex = 0;
        this.is_marry = false;
        this.marry_date = "";
        this.skype = "";
        this.company = "";
        this.comp_unino = "";
        this.comp_tel = "";
        this.comp_fax = "";
        this.comp_addr = "";
        this.comp_cont = "";
        this.comp_mobile = "";
    }

    /**
     * Builds a Member from one JSON object. Absent keys give 0 for ints and an empty string for
     * strings, so a missing class key sets mem_class to 0 rather than the constructor's 1.
     * password is never read here and stays empty.
     */
    public static Member parseData(JSONObject jsonObj) {
        Member mbr = new Member();
        mbr.id = jsonObj.optInt(Member.ID);
        mbr.username = jsonObj.optString(Member.USERNAME);
        mbr.email = jsonObj.optString(Member.EMAIL);
        // Flags arrive as integers and only 1 gives true: 1 gives true, while 0, 2 or a missing
        // key give false. This also replaces the constructor's true default.
        mbr.is_nomal_mem = jsonObj.optInt(Member.IS_NOMAL_MEM) == 1 ? true : false;
        mbr.realname = jsonObj.optString(Member.REALNAME);
        mbr.zip_code = jsonObj.optString(Member.ZIP_CODE);
        mbr.address = jsonObj.optString(Member.ADDRESS);
        mbr.tel = jsonObj.optString(Member.TEL);
        mbr.cellphone = jsonObj.optString(Member.CELLPHONE);
        mbr.birthday = jsonObj.optString(Member.BIRTHDAY);
        mbr.mem_class = jsonObj.optInt(Member.CLASS);
        mbr.nickname = jsonObj.optString(Member.NICKNAME);
        mbr.group_id = jsonObj.optString(Member.GROUP_ID);
        mbr.sex = jsonObj.optInt(Member.SEX);
        mbr.is_marry = jsonObj.optInt(Member.IS_MARRY) == 1 ? true : false;
        mbr.marry_date = jsonObj.optString(Member.MARRY_DATE);
        mbr.skype = jsonObj.optString(Member.SKYPE);
        
        mbr.company = jsonObj.optString(Member.COMPANY);
        mbr.comp_unino = jsonObj.optString(Member.COMP_UNINO);
        mbr.comp_tel = jsonObj.optString(Member.COMP_TEL);
        mbr.comp_fax = jsonObj.optString(Member.COMP_FAX);
        mbr.comp_addr = jsonObj.optString(Member.COMP_ADDR);
        mbr.comp_cont = jsonObj.optString(Member.COMP_CONT);
        mbr.comp_mobile = jsonObj.optString(Member.COMP_MOBILE);

        return mbr;
    }
    
}
