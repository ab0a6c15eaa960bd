/*
 * Stateless checks for sign-up and login input. The phone helper turns a South African number into
 * +27 form, or returns null when it cannot. The email helper uses Android's built-in address
 * pattern. The password helper returns every rule the password fails, so an empty list means it
 * passed all of them.
 */
package com.obtera.master.util

import android.util.Patterns

object ValidationUtil {
    /**
     * Example: "082 123 4567" keeps the digits "0821234567", which is 10 digits with a leading 0,
     * so the result is "+27821234567". "821234567" has 9 digits and gives the same result.
     * "+27821234567" becomes 11 digits and falls to null.
     */
    fun validateAndFormatSAData(number: String): String? {
        val cleanNumber = number.trim().filter { it.isDigit() }
        
        return when {
            cleanNumber.length == 10 && cleanNumber.startsWith("0") -> {
                "+27" + cleanNumber.substring(1)
            }
            cleanNumber.length == 9 -> {
                "+27$cleanNumber"
            }
            else -> null
        }
    }

    fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    }

    /**
     * The password is trimmed first, so leading or trailing spaces count toward no rule. Each
     * failed rule adds its own message, in the order checked.
     */
    fun isPasswordSecure(password: String): List<String> {
        val cleanPassword = password.trim()
        val errors = mutableListOf<String>()
        
        if (cleanPassword.length < 8) 
            errors.add("At least 8 characters")
            
        if (!cleanPassword.any { it.isUpperCase() }) 
            errors.add("Uppercase letter")
            
        if (!cleanPassword.any { it.isLowerCase() }) 
            errors.add("Lowercase letter")
            
        if (!cleanPassword.any { it.isDigit() }) 
            errors.add("Number")
            
        // Any character that is neither a letter nor a digit satisfies this, including an inner
        // space.
        if (!cleanPassword.any { !it.isLetterOrDigit() }) 
            errors.add("Special character")

        // Rule: no 3 consecutive repeated characters
        for (i in 0 until cleanPassword.length - 2) {
            // For passwords shorter than 3 characters the range is empty and this rule never
            // fires. The break keeps the message to one entry: "aaaab" reports it once.
            if (cleanPassword[i] == cleanPassword[i+1] && cleanPassword[i] == cleanPassword[i+2]) {
                errors.add("No 3 consecutive repeated characters")
                break
            }
        }

        return errors
    }
}
