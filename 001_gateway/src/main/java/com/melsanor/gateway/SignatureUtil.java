/*
 * Checks a signed incoming servlet request and returns an integer status code: 0 on success,
 * otherwise the code of the first check that failed. The checks run in a fixed order. x-date must
 * be an epoch-millisecond number no later than now and at most five minutes old, and x-digest must
 * equal a SHA-256 of the sorted, URL-encoded request parameters. Proxy-Authorization must then
 * carry a header list and an HMAC-SHA256 signature over those headers. getBodyDigest is also
 * public, so a sender can compute the same digest.
 */
package com.melsanor.gateway;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * 参数签名工具类
 */
public class SignatureUtil {

    private final static String AUTH_HEADER_NAME = "Proxy-Authorization";
    private final static String SPACE = " ";
    private final static String NEW_LINE = "\n";
    private final static String COLON =":";
    private final static String COMMA = ",";
    private final static String EQUAL = "=";
    private final static String AND = "&";
    private final static String DATE_HEADER_NAME = "x-date";
    private final static String BODY_DIGEST_HEADER_NAME = "x-digest";
    /**
     * Maximum age of x-date: 5 × 60 × 1000 milliseconds.
     */
    private final static Long FIVE_MINUTE_IN_MILLS = 300000L;

    public final static Integer INVALID_DATE = 1;
    public final static Integer INVALID_AUTH_HEADER = 2;
    public final static Integer INVALID_BODY_DIGEST = 3;
    public final static Integer INVALID_REQUEST_BODY = 4;
    public final static Integer SUCCESS = 0;

    /**
     * Returns the plain Base64 of the SHA-256 of the concatenated parameter string, with no
     * algorithm prefix. Keys come in the SortedMap's order.
     */
    public static String getBodyDigest(SortedMap<String, Object[]> paramMap){
        String requestBodyStr = concatRequestBodyStr(paramMap);
        DigestUtils sha256Util = new DigestUtils("SHA-256");
        return Base64.encodeBase64String(sha256Util.digest(requestBodyStr));
    }

    public static Integer validate(HttpServletRequest request, String appSecret){
        Long currentTime = System.currentTimeMillis();
        String signDate = request.getHeader(DATE_HEADER_NAME);
        Long signDateTimestamp;
        if(signDate == null || ("".equals(signDate.trim()))){
            return INVALID_DATE;
        }

        try{
            signDateTimestamp = Long.valueOf(signDate);
        }catch (NumberFormatException e){
            e.printStackTrace();
            return INVALID_DATE;
        }

        // Future timestamps fail, and so does any age above the limit: at now 1000000, an x-date
        // of 700000 passes (age exactly 300000) but 699999 fails.
        if(signDateTimestamp > currentTime || (currentTime - signDateTimestamp > FIVE_MINUTE_IN_MILLS)){
            return INVALID_DATE;
        }

        String bodyDigestHeaderValue = request.getHeader(BODY_DIGEST_HEADER_NAME);
        if(bodyDigestHeaderValue == null || ("".equals(bodyDigestHeaderValue.trim()))){
            return INVALID_BODY_DIGEST;
        }

        // A request with no query or form parameters is rejected here, even when its digest header
        // is set.
        Map<String,String[]> paramMap = request.getParameterMap();
        if(paramMap == null || paramMap.isEmpty()){
            return INVALID_REQUEST_BODY;
        }
        //使用TreeMap按key的字母升序排序
        SortedMap<String,Object[]> sortedParamMap =
                new TreeMap<String,Object[]>(paramMap);
        String bodyDigest = getBodyDigest(sortedParamMap);
        // Compared as exact strings, so the sender must produce the same unprefixed Base64.
        if(!bodyDigest.equals(bodyDigestHeaderValue)){
            return INVALID_BODY_DIGEST;
        }

        String authHeaderValue = request.getHeader(AUTH_HEADER_NAME);
        if(authHeaderValue == null || ("".equals(authHeaderValue.trim()))){
            return INVALID_AUTH_HEADER;
        }

        // The expected shape is "names,signature", e.g. "x-date x-digest,AbC=="; any other number
        // of comma-separated parts is rejected.
        String[] authHeaderArr = authHeaderValue.split(COMMA);
        if(authHeaderArr.length != 2){
            return INVALID_AUTH_HEADER;
        }

        String headers = authHeaderArr[0];
        String[] signHeaderArr = headers.split(SPACE);
        StringBuilder strToSign = new StringBuilder();
        boolean dateSigned = false;
        boolean bodyDigestSigned = false;

        for(String signHeader : signHeaderArr){
            strToSign.append(signHeader).append(COLON).append(SPACE);
            if(signHeader.equalsIgnoreCase(DATE_HEADER_NAME)){
                // The date is re-rendered through Long, so a header value "0001700" is signed as
                // "1700".
                strToSign.append(Long.valueOf(signDate));
                dateSigned = true;
            }else if(signHeader.equalsIgnoreCase(BODY_DIGEST_HEADER_NAME)){
                strToSign.append(bodyDigestHeaderValue);
                bodyDigestSigned = true;
            }else if(request.getHeader(signHeader) != null){
                strToSign.append(request.getHeader(signHeader));
            }else{
                return INVALID_AUTH_HEADER;
            }
            strToSign.append(NEW_LINE);
        }
        // Both x-date and x-digest must appear among the signed headers, matched
        // case-insensitively.
        if(!dateSigned || !bodyDigestSigned){
            return INVALID_AUTH_HEADER;
        }
        //删除最后一个换行符
        strToSign.deleteCharAt(strToSign.length() - 1);
        HmacUtils hmacUtils = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, appSecret);
        byte[] signatureBytes = hmacUtils.hmac(strToSign.toString());
        String signatureStr = Base64.encodeBase64String(signatureBytes);

        // MessageDigest.isEqual compares the full byte arrays of the computed and received
        // signatures.
        if(!MessageDigest.isEqual(signatureStr.getBytes(StandardCharsets.UTF_8),
                authHeaderArr[1].getBytes(StandardCharsets.UTF_8))){
            return INVALID_AUTH_HEADER;
        }

        return SUCCESS;
    }


    /**
     * 拼接请求参数
     * @param paramMap
     * @return String
     */
    private static String concatRequestBodyStr(SortedMap<String,Object[]> paramMap){
        // Keys arrive in TreeMap order by String.compareTo, so "B" sorts before "a".
        Set<Map.Entry<String,Object[]>> entrySet = paramMap.entrySet();
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String,Object[]> item : entrySet){
            String key = item.getKey();
            Object[] values = item.getValue();
            if(values != null){
                //对参数值数组重新排序
                values = values.clone();
                Arrays.sort(values);
                for(Object value : values){
                    if(value != null){
                        try {
                            // Each value yields "key=value&" with both parts URL-encoded, so
                            // {b=[2,1], a=[x y]} gives "a=x+y&b=1&b=2".
                            sb.append(URLEncoder.encode(key, "UTF-8")).append(EQUAL)
                                    .append(URLEncoder.encode(value.toString(), "UTF-8")).append(AND);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        //删除最后一个&
        sb.deleteCharAt(sb.length() -1);
        return sb.toString();
    }
}
