/*
 * Pins the lookup and fallback rules of PdrErrorCodeEnum and PdrException. A null code looks up as
 * SUCCESS, an unknown code as null, and only SUCCESS passes isSuccess, with null failing. An
 * exception built with a null code reports SYSTEM_ERROR.
 */
package com.evdevik.pdr.client.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevik.pdr.client.excetion.PdrException;

import org.junit.jupiter.api.Test;

class PdrErrorCodeEnumTest {

    @Test
    void codeLookup() {
        assertEquals(PdrErrorCodeEnum.SUCCESS, PdrErrorCodeEnum.getPdrErrorCodeEnum(null));
        assertEquals(PdrErrorCodeEnum.DUPLICATE_REQUEST, PdrErrorCodeEnum.getPdrErrorCodeEnum("000001"));
        assertNull(PdrErrorCodeEnum.getPdrErrorCodeEnum("123"));
    }

    @Test
    void onlySuccessIsSuccess() {
        assertTrue(PdrErrorCodeEnum.isSuccess(PdrErrorCodeEnum.SUCCESS));
        assertFalse(PdrErrorCodeEnum.isSuccess(PdrErrorCodeEnum.SYSTEM_ERROR));
        assertFalse(PdrErrorCodeEnum.isSuccess(null));
    }

    @Test
    void exceptionWithoutCodeReportsSystemError() {
        // The second argument does not become the message: getMessage returns the fallback code's
        // message.
        PdrException e = new PdrException(null, "extra");
        assertEquals(PdrErrorCodeEnum.SYSTEM_ERROR, e.getErrorCode());
        assertEquals(PdrErrorCodeEnum.SYSTEM_ERROR.getMessage(), e.getMessage());
        assertEquals(PdrErrorCodeEnum.INVALID_TOKEN, new PdrException(PdrErrorCodeEnum.INVALID_TOKEN).getErrorCode());
    }
}
