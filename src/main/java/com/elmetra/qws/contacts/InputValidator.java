/*
 * Static checks for user-entered form fields. Each returns null when the input passes and a
 * user-facing message when it fails. Checks run in a fixed order, and the first failing check
 * decides the message. Several methods accept an alias or label that replaces the default field
 * name in their messages.
 */
package com.elmetra.qws.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.elmetra.submarine.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class InputValidator {
    /**
     * 验证姓名（只支持中文）
     * @return 若验证失败给出错误提示
     */
    public static String validateName(String name) {
        // matches() requires every character to be Chinese, so mixed input such as "张a" fails. A
        // middle dot may join Chinese parts, as in names written like "阿依·买买提".
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]+(\u00b7[\u4e00-\u9fa5]+)*");
        // Trimming first makes whitespace-only input fail as empty rather than as non-Chinese.
        if (name != null) name = name.trim();
        if (TextUtils.isEmpty(name)) {
            return "姓名不能为空！";
        } else if (!p.matcher(name).matches()) {
            return "只能输入中文姓名！";
        }
        return null;
    }

    /**
     * 验证车辆名称
     * @return 若验证失败给出错误提示
     */
    public static String validateVehicleName(String name) {
        // Length is counted after trimming, so "  abc  " counts as 3 characters against the limit
        // of 10.
        if(name != null) name = name.trim();
        if (TextUtils.isEmpty(name)) {
            return "电动车名称不能为空！";
        } else if (name.length() > 10) {
            return "已到输入上限!";
        }
        return null;
    }

    /**
     * 验证用户名
     * @return 若验证失败给出错误提示
     */
    public static String validateUsername(String username) {
        String result = null;
        // Only emptiness is checked, and both null and "" fail.
        if (TextUtils.isEmpty(username)) {
            result = "用户名不能为空！";
        }
        return result;
    }

    /**
     * 验证密码
     * @return 若验证失败给出错误提示
     */
    public static String validatePassword(String password) {
        return validatePasswordWithLabel(null, password);
    }

    /**
     * Checks run in the order empty, length, then characters. For example, "ab!" reports the
     * length message rather than the illegal-character one.
     */
    public static String validatePasswordWithLabel(String label, String password) {
        if (TextUtils.isEmpty(password)) {
        	if(label == null) label = "密码";
            return label + "不能为空！";
        }

        // 验证密码长度
        String lengthResult = checkPasswordLength(label, password);
        if (lengthResult != null) {
            return lengthResult;
        }

        // 验证密码字符格式
        return checkPasswordChars(label, password);
    }

    public static String checkPasswordLength(String alias, String password) {
        // Both bounds are inclusive, so 6 and 16 characters pass. The password must not be null
        // when this is called directly.
        if (password.length() < 6 || password.length() > 16) {
        	if(alias == null) alias = "密码";
        	return "请输入6~16位的"+ alias + "，密码只能输入数字和字符！";
        }
        return null;
    }

    public static String checkPasswordChars(String alias, String password) {
        // Only ASCII letters and digits are allowed, and the string needs at least one character.
        if(!password.matches("[a-zA-Z0-9]+")) {
        	if(alias == null) alias = "密码";
        	return alias + "中包含非法字符，密码只能输入数字和字符！";
        }
        return null;
    }

    /**
     * 验证验证码
     * @return 若验证失败给出错误提示
     */
    public static String validateCode(Context context, String verificationCode) {
        // 空值判断
        if (TextUtils.isEmpty(verificationCode)) {
            // The message comes from string resources, which is why a Context is required.
            return context.getString(R.string.error_validcode_empty);
        }
        return null;
    }

    /**
     * 验证手机号格式
     * @return 若验证失败给出错误提示
     */
    public static String validatePhone(String phone) {
        return checkPhone(null, phone);
    }

    public static String checkPhone(String alias, String phone) {
        // Checks run in the order empty, leading "1", length 11, then digits. For example, "2"
        // fails the prefix check before length is checked, while "1380013800a" reaches the digit
        // check.
        if (TextUtils.isEmpty(phone)) {
        	if(alias == null) alias = "手机号";
            return alias + "不能为空！";
        } else if (!phone.startsWith("1")) {
        	if(alias == null) alias = "手机号";
        	return alias + "不正确！";
        } else if (phone.length() != 11) {
        	if(alias == null) alias = "手机号";
        	return alias + "长度不正确！";
        } else if (!TextUtils.isDigitsOnly(phone)){
        	if(alias == null) alias = "手机号";
        	return alias + "包含非数字字符！";
        }
        return null;
    }

    public static String validateIdCard(String idCard) {
        if (idCard == null) {
            return "身份证不能为空！";
        }

        // The number is trimmed and must be 18 characters. The first 17 must be digits, and the
        // last must be a digit, x or X.
        idCard = idCard.trim();

        if (idCard.length() == 0) {
            return "身份证不能为空！";
        } else if (idCard.length() != 18) {
            return "身份证长度不正确！";
        }

        if (!TextUtils.isDigitsOnly(idCard.substring(0, 17))) {
            return "身份证包含非法字符！";
        }

        if (!idCard.substring(17, 18).matches("[\\dxX]{1}")) {
            return "身份证包含非法字符！";
        }

        // Characters 7 to 14 hold the birth date as yyyyMMdd.
        String subYear = idCard.substring(6, 14);
        try {
            parseDate(subYear, null);
        } catch (Exception e) {
            return "身份证出生日期错误！";
        }

        return null;
    }

    @SuppressLint("SimpleDateFormat")
    private static Date parseDate(String dateString, String pattern) throws ParseException {
        if (TextUtils.isEmpty(pattern)) {
            pattern = "yyyyMMdd";
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setLenient(false);
        return dateFormat.parse(dateString);
    }

    /**
     * 验证电话号码格式
     * @return 若验证失败给出错误提示
     */
    public static String validateTelephone(String phone) {
        // 如果电话号码长度>=7,通过验证
        if (phone != null && phone.length() >= 7) {
            return null;
        }
        return "您输入的电话号码错误！";
    }

    public static String validateNickname(String nickname) {
        if (TextUtils.isEmpty(nickname)) {
            return "昵称不能为空！";
        } else if (nickname.contains(" ")) {
            return "昵称不能包含空格！";
        } else {
            return checkNicknameLength(nickname);
        }
    }

    public static String checkNicknameLength(String nickname) {
        // A null nickname passes this check, and the limit is 10 characters.
        if (nickname != null && nickname.length() > 10) {
            return "昵称过长，请输入10位以内的昵称！";
        } else {
            return null;
        }
    }
}
