/*
 * Lists the result codes and user-facing messages used by the duplicate-request check, with lookup
 * by code string and a success test.
 */
package com.evdevik.pdr.client.enums;

public enum PdrErrorCodeEnum {
    SUCCESS("000000","成功"),
    INVALID_TOKEN("00101","登录信息失效，请重新登录"),
    DUPLICATE_REQUEST("000001", "请求处理中，请稍后"),
    SYSTEM_ERROR("99999", "系统异常");

    private PdrErrorCodeEnum(String code, String msg) {
        this.code = code;
        this.message = msg;
    }

    private String code;
    private String message;


    @Override
    public String toString() {
        // For example, DUPLICATE_REQUEST prints as 000001:请求处理中，请稍后.
        return code + ":" + message;
    }

    /**
     * A null code counts as not successful.
     */
    public static boolean isSuccess(PdrErrorCodeEnum jsonCode) {
        if (jsonCode == null) {
            return false;
        }

        return jsonCode.equals(PdrErrorCodeEnum.SUCCESS);
    }

    /**
     * A null code maps to SUCCESS, while an unknown code returns null; matching is exact, so "101"
     * does not find INVALID_TOKEN's "00101".
     */
    public static PdrErrorCodeEnum getPdrErrorCodeEnum(String code) {
        if(null==code) return SUCCESS;

        PdrErrorCodeEnum[] jsonCodes = PdrErrorCodeEnum.values();
        for(PdrErrorCodeEnum codeEnum:jsonCodes){
            if(codeEnum.getCode().equals(code)){
                return codeEnum;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
