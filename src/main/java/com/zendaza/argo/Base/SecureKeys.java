package com.zendaza.argo.Base;

import com.zendaza.argo.Utils.AwsRekognition.AwsEndpointConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * AWS Access Key, Secret Key와 번역 키를 XOR 복호화하여 제공하는 유틸리티 클래스.
 */
public class SecureKeys {

    /** 고정 솔트. AwsEndpointConfig.saltB()와 합쳐 SHA-256 해시로 XOR 키를 만든다. */
    private static final String SALT_A = "SALT_A_PLACEHOLDER";

    private static final byte[] xorKey = {};
    private static final byte[] GTK_ARGO = {};
    private static final byte[] GTK_OTHER = {};
    private static final byte[] accessKeyPartA = {};
    private static final byte[] secretKeyPartB = {};

    /**
     * 두 바이트 배열을 이어 붙인 뒤 SHA-256(SALT_A + saltB) 해시와 자리별로 XOR하여 키를 복구한다.
     *
     * @param keyA  키의 첫 번째 파트 (A)
     * @param keyB  키의 두 번째 파트 (B)
     * @return 복호화된 키 문자열, 실패 시 빈 문자열
     */
    private static String assemble(byte[] keyA, byte[] keyB) {
        try {
            // SHA-256(salt_A + salt_B) 계산
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashArr = digest.digest(
                    (SALT_A + AwsEndpointConfig.saltB()).getBytes(StandardCharsets.UTF_8));

            int total = keyA.length + keyB.length;
            byte[] o = new byte[total];
            for (int i = 0; i < total; i++) {
                byte srcByte = (i < keyA.length)
                        ? keyA[i]
                        : keyB[i - keyA.length];
                o[i] = (byte) (srcByte ^ hashArr[i % hashArr.length]);
            }
            return new String(o, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 데이터와 xorKey를 자리별로 XOR하여 원본 문자열을 복원한다.
     *
     * @param data 암호화된 바이트 배열
     * @return 복호화된 문자열
     */
    private static String decodeXor(byte[] data) {
        byte[] res = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            res[i] = (byte) (data[i] ^ xorKey[i % xorKey.length]);
        }
        return new String(res);
    }

    /** AWS Access Key를 반환한다. */
    public static String getAwsAccessKey() {
        return assemble(accessKeyPartA, AwsEndpointConfig.tailAccess());
    }

    /** AWS Secret Key를 반환한다. */
    public static String getAwsSecretKey() {
        return assemble(secretKeyPartB, AwsEndpointConfig.tailSecret());
    }

    /** 번역 API 키를 반환한다. */
    public static String getTranslateKey() {
        return decodeXor(GTK_OTHER);
    }
}
