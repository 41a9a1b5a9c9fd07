package com.welvotra.dairyqueen.mydq.visitor;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dradelio.libdroid.tools.StringUtils;

/**
 * Helper class for phone-related queries.
 *
 */
public class PhoneVisitor {
    /**
     * Validates a given phone number using the given country code, and then
     * formats it using the E164 format
     * @param phone - the phone number to validate and format
     * @param country - the country of origin of the phone number
     * @return phone number formatted using the E164 style, or null if the phone number is invalid
     */
    public static String validateAndFormatPhone(String phone, String country){

        // Null when phone is null, cannot be parsed for the region, or is not a valid number.
        // country is a region code such as "US".
        String formattedPhone = null;

        if( phone != null ){
            // Only digits are kept, so a leading "+" is dropped and parsing depends on the given
            // region.
            phone = removeNonNumericCharacters(phone);

            try {
                Phonenumber.PhoneNumber loc = PhoneNumberUtil.getInstance().parse(phone, country);

                if(isValidPhoneNumber(loc)){
                    formattedPhone = formatPhone(loc);
                }
            } catch (NumberParseException e) {
            }
        }

        return formattedPhone;
    }

    /**
     * Validates a given phone number, using US as the default region.
     * @param phone - the phone number to validate
     * @return a boolean value indicating if the phone number is valid
     */
    public static boolean isValidPhoneNumber(String phone) {
        // Non-digits are stripped here and again inside validateAndFormatPhone. The number is
        // valid when an E.164 string comes back.
        boolean isValidPhone = false;
        if (StringUtils.isEmpty(phone) == false) {
            String formattedPhone = validateAndFormatPhone(phone.replaceAll("\\D+", ""), "US");
            isValidPhone = StringUtils.isEmpty(formattedPhone) == false;
        }
        return isValidPhone;
    }

    private static boolean isValidPhoneNumber(Phonenumber.PhoneNumber loc){
        return PhoneNumberUtil.getInstance().isValidNumber(loc);
    }

    private static String formatPhone(Phonenumber.PhoneNumber loc){
        // E.164 is "+" followed by the country code and national number, with no separators.
        return PhoneNumberUtil.getInstance().format(loc, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * Removes from a string, all non-digit characters.
     * @param str
     * @return The string passed as a parameter, keeping all the numeric (0-9) characters only
     */
    private static String removeNonNumericCharacters(String str){
        if(str==null){
            return null;
        }

        return str.replaceAll("[^\\d]", "");
    }
}
