/*
 * Holds EMV tag numbers as int constants so that TLV lookups and builders, such as PpseEntry and
 * PpseEntryList, can name tags instead of repeating hex literals. One-byte tags keep their byte
 * value, and two-byte tags pack both bytes high byte first, so 0x5F20 stands for the bytes 5F 20.
 * The class has no state and no methods and only gathers constants.
 */
package com.evtarix.smartcard.emv;

/**
 * List of EMV tags
 */
public class EmvTagList{
	// Application template tags 
	public static final int TAG_APPLICATION_FILE_LOCATOR = 0x94;
	public static final int TAG_APPLICATION_PAN = 0x5A;
	/**
	 * Under BER-TLV, a first tag byte whose low five bits are all set, as in 0x5F, 0x9F and 0xBF,
	 * announces a second byte. That is why every two-byte constant here starts with one of those,
	 * while one-byte tags such as 0x5A have other low bits.
	 */
	public static final int TAG_CARDHOLDER_NAME = 0x5F20;
	public static final int TAG_APPLICATION_PAN_SEQUENCE_NUMBER = 0x5F34;
	public static final int TAG_APPLICATION_EFFECTIVE_DATE = 0x5F25;
	public static final int TAG_APPLICATION_EXPIRATION_DATE = 0x5F24;
	public static final int TAG_ISSUER_COUNTRY_CODE = 0x5F28;
	public static final int TAG_TRANSACTION_CURRENCY_CODE = 0x5F2A;
	public static final int TAG_SERVICE_CODE = 0x5F30;
	public static final int TAG_BANK_IDENTIFIER_CODE = 0x5F54;
	public static final int TAG_INTERNATIONAL_BANK_ACCOUNT_NUMBER = 0x5F53;
	public static final int TAG_LANGUAGE_PREFERENCE = 0x5F5D;
	public static final int TAG_ISSUER_URL = 0x5F50;
	public static final int TAG_DIRECTORY_DEFINITION_FILE_NAME = 0x9D;
	public static final int TAG_ISSUER_COUNTRY_CODE_ALPHA2 = 0x5F55;
	public static final int TAG_ISSUER_COUNTRY_CODE_ALPHA3 = 0x5F56;
	public static final int TAG_DEDICATED_FILE_NAME = 0x84;
	/**
	 * PpseEntry.getLabel looks up this tag and returns ByteString.empty when an entry lacks it.
	 */
	public static final int TAG_APPLICATION_LABEL = 0x50;
	public static final int TAG_ISSUER_IDENTIFICATION_NUMBER = 0x42;
	public static final int TAG_TRANSACTION_CURRENCY_EXPONENT = 0x5F36;
		
	// Smart Card tags
	public static final int TAG_COMMAND_TEMPLATE = 0x83;
	public static final int TAG_ISSUER_SCRIPT_COMMAND = 0x86;
	public static final int TAG_TRACK_2_EQUIVALENT_DATA = 0x57;
		
	// FCI template tags
	public static final int TAG_FCI_TEMPLATE = 0x6F;
	/**
	 * Bit 0x20 of the first tag byte marks a constructed tag whose value is itself a TLV list.
	 * 0x6F, 0xA5, 0xBF0C, 0x61 and 0x73 all have it, which is what lets PpseEntryList parse their
	 * values again with new TLVList.
	 */
	public static final int TAG_FCI_PROPRIETARY_TEMPLATE = 0xA5;
	/**
	 * PpseEntryList finds this tag after stepping into 0x6F and then 0xA5 when each is present,
	 * and getFciTemplate rebuilds only the 0xA5 and 0xBF0C levels, leaving out the outer 0x6F.
	 */
	public static final int TAG_FCI_ISSUER_DISCRETIONARY_DATA = 0xBF0C;
	/**
	 * PpseEntry.getAid reads this primitive tag (0x4F lacks bit 0x20) and lets the GPError from a
	 * failed find escape, whereas the label and priority lookups turn it into an empty value.
	 */
	public static final int TAG_APPLICATION_IDENTIFIER_CARD = 0x4F;
	
	public static final int TAG_DIRECTORY_DISCRETIONARY_TEMPLATE = 0x73;
	/**
	 * PpseEntry.toByteString wraps each entry's data in this tag, while PpseEntryList checks each
	 * record inside 0xBF0C against the literal 0x61, so this constant and that literal have to
	 * stay equal.
	 */
	public static final int TAG_APPLICATION_TEMPLATE = 0x61;

	// Other tags
	public static final int TAG_APPLICATION_INTERCHANGE_PROFILE = 0x82;
	/**
	 * PpseEntry.getPriority reads this tag and, like getLabel, falls back to ByteString.empty.
	 */
	public static final int TAG_APPLICATION_PRIORITY_INDICATOR = 0x87;
	public static final int TAG_SHORT_FILE_IDENTIFIER = 0x88;
	public static final int TAG_AUTHORISATION_CODE = 0x89;
	public static final int TAG_AUTHORISATION_RESPONSE_CODE = 0x8A;
	public static final int TAG_CARD_RISK_MANAGEMENT_DATA_OBJECT_LIST_1 = 0x8C;
	public static final int TAG_CARD_RISK_MANAGEMENT_DATA_OBJECT_LIST_2 = 0x8D;
	public static final int TAG_CERTIFICATION_AUTHORITY_PUBLIC_KEY_INDEX_ICC = 0x8F;
	/**
	 * The key index has a one-byte tag on the card side (0x8F) and a two-byte tag on the terminal
	 * side, so the two need separate lookups.
	 */
	public static final int TAG_CERTIFICATION_AUTHORITY_PUBLIC_KEY_INDEX_TERMINAL = 0x9F22;
	public static final int TAG_CVM_LIST = 0x8E;
	public static final int TAG_CVM_RESULTS = 0x9F34;
	public static final int TAG_ISSUER_PUBLIC_KEY_CERTIFICATE = 0x90;
	public static final int TAG_ISSUER_PUBLIC_KEY_EXPONENT = 0x9F32;
	public static final int TAG_ISSUER_AUTHENTICATION_DATA = 0x91;
	public static final int TAG_SIGNED_STATIC_APPLICATION_DATA = 0x93;
	public static final int TAG_TERMINAL_VERIFICATION_RESULTS = 0x95;
	public static final int TAG_TRANSACTION_PIN_DATA = 0x99;
	public static final int TAG_TRANSACTION_CERTIFICATE_HASH_VALUE = 0x98;
	public static final int TAG_ISSUER_PUBLIC_KEY_REMAINDER = 0x92;
	public static final int TAG_TRANSACTION_CERTIFICATE_DATA_OBJECT_LIST = 0x97;
	public static final int TAG_TRANSACTION_DATE = 0x9A;
	public static final int TAG_TRANSACTION_STATUS_INFORMATION = 0x9B;
	public static final int TAG_TRANSACTION_TYPE = 0x9C;
	public static final int TAG_TRANSACTION_SEQUENCE_COUNTER = 0x9F41;
	public static final int TAG_PROCESSING_OPTIONS_DATA_OBJECT_LIST = 0x9F38;
	public static final int TAG_POS_ENTRY_MODE = 0x9F39;
	public static final int TAG_TRANSACTION_REFERENCE_CURRENCY_CODE = 0x9F3C;
	public static final int TAG_TRANSACTION_REFERENCE_CURRENCY_EXPONENT = 0x9F3D;
	public static final int TAG_TERMINAL_TYPE = 0x9F35;
	public static final int TAG_TERMINAL_CAPABILITIES = 0x9F33;
	public static final int TAG_TERMINAL_FLOOR_LIMIT = 0x9F1B;
	public static final int TAG_TERMINAL_COUNTRY_CODE = 0x9F1A;
	public static final int TAG_TERMINAL_IDENTIFICATION = 0x9F1C;
	public static final int TAG_TERMINAL_RISK_MANAGEMENT_DATA = 0x9F1D;
	public static final int TAG_TRACK_1_DISCRETIONARY_DATA = 0x9F1F;
	public static final int TAG_TRACK_2_DISCRETIONARY_DATA = 0x9F20;
	public static final int TAG_TRANSACTION_TIME = 0x9F21;
	public static final int TAG_CRYPTOGRAM_INFORMATION_DATA = 0x9F27;
	public static final int TAG_CARDHOLDER_NAME_EXTENDED = 0x9F0B;
	public static final int TAG_ISSUER_ACTION_CODE_DEFAULT = 0x9F0D;
	public static final int TAG_ISSUER_ACTION_CODE_DENIAL = 0x9F0E;
	public static final int TAG_ISSUER_ACTION_CODE_ONLINE = 0x9F0F;
	public static final int TAG_ISSUER_APPLICATION_DATA = 0x9F10;
	public static final int TAG_ISSUER_CODE_TABLE_INDEX = 0x9F11;
	public static final int TAG_APPLICATION_PREFERRED_NAME = 0x9F12;
	public static final int TAG_LAST_ONLINE_ATC_REGISTER = 0x9F13;
	public static final int TAG_LOWER_CONSECUTIVE_OFFLINE_LIMIT = 0x9F14;
	public static final int TAG_MERCHANT_CATEGORY_CODE = 0x9F15;
	public static final int TAG_MERCHANT_IDENTIFIER = 0x9F16;
	public static final int TAG_PIN_TRY_COUNTER = 0x9F17;
	public static final int TAG_ISSUER_SCRIPT_IDENTIFIER = 0x9F18;
	public static final int TAG_UPPER_CONSECUTIVE_OFFLINE_LIMIT = 0x9F23;
	public static final int TAG_IFD_SERIAL_NUMBER = 0x9F1E;
	public static final int TAG_ICC_PIN_ENCIPHERMENT_PUBLIC_KEY_CERTIFICATE = 0x9F2D;
	public static final int TAG_ICC_PIN_ENCIPHERMENT_PUBLIC_KEY_EXPONENT = 0x9F2E;
	public static final int TAG_ICC_PIN_ENCIPHERMENT_PUBLIC_KEY_REMAINDER = 0x9F2F;
	public static final int TAG_APPLICATION_TRANSACTION_COUNTER = 0x9F36;
	public static final int TAG_UNPREDICTABLE_NUMBER = 0x9F37;
	/**
	 * 0x80 lacks the constructed bit and 0x77 has it, so only a format 2 value can be parsed as a
	 * nested TLV list.
	 */
	public static final int TAG_RESPONSE_MESSAGE_TEMPLATE_FORMAT_1 = 0x80;
	public static final int TAG_AMOUNT_AUTHORISED_BINARY = 0x81;
	public static final int TAG_RESPONSE_MESSAGE_TEMPLATE_FORMAT_2 = 0x77;
	public static final int TAG_APPLICATION_CURRENCY_CODE = 0x9F42;
	public static final int TAG_APPLICATION_CURRENCY_EXPONENT = 0x9F44;
	public static final int TAG_APPLICATION_REFERENCE_CURRENCY = 0x9F3B;
	public static final int TAG_APPLICATION_REFERENCE_CURRENCY_EXPONENT = 0x9F43;
	public static final int TAG_AMOUNT_REFERENCE_CURRENCY = 0x9F3A;
	public static final int TAG_APPLICATION_CRYPTOGRAM = 0x9F26;
	/**
	 * 0x71 here and 0x72 and 0x70 after it all carry bit 0x20 and so are constructed templates.
	 */
	public static final int TAG_ISSUER_SCRIPT_TEMPLATE_1 = 0x71;
	public static final int TAG_ISSUER_SCRIPT_TEMPLATE_2 = 0x72;
	public static final int TAG_EMV_PROPRIETARY_TEMPLATE = 0x70;
	public static final int TAG_STATIC_DATA_AUTHENTICATION_TAG_LIST = 0x9F4A;
	public static final int TAG_DATA_AUTHENTICATION_CODE = 0x9F45;
	public static final int TAG_ICC_PUBLIC_KEY_CERTIFICATE = 0x9F46;
	public static final int TAG_ICC_PUBLIC_KEY_EXPONENT = 0x9F47;
	public static final int TAG_ICC_PUBLIC_KEY_REMAINDER = 0x9F48;
	public static final int TAG_DYNAMIC_DATA_AUTHENTICATION_DATA_OBJECT_LIST = 0x9F49;
	public static final int TAG_SIGNED_DYNAMIC_APPLICATION_DATA = 0x9F4B;
	public static final int TAG_ICC_DYNAMIC_NUMBER = 0x9F4C;
	public static final int TAG_LOG_ENTRY = 0x9F4D;
	public static final int TAG_MERCHANT_NAME_AND_LOCATION = 0x9F4E;
	public static final int TAG_LOG_FORMAT = 0x9F4F;
	
	/**
	 * From here the second tag bytes run 0x01 to 0x09 in order, then jump to 0x40 for the last
	 * constant.
	 */
	public static final int TAG_ACQUIRER_IDENTIFIER = 0x9F01;
	/* Amount, Authorised (Numeric) */
	public static final int TAG_AMOUNT_AUTHORISED_NUMERIC = 0x9F02;
	/* Amount, Other (Numeric) */
	public static final int TAG_AMOUNT_OTHER_NUMERIC = 0x9F03;
	/* Amount, Other (Binary) */
	public static final int TAG_AMOUNT_OTHER_BINARY = 0x9F04;
	/* Application Discretionary Data */
	public static final int TAG_APPLICATION_DISCRETIONARY_DATA = 0x9F05;
	/* Application Identifier (AID) - terminal */
	public static final int TAG_APPLICATION_IDENTIFIER_TERMINAL = 0x9F06;
	public static final int TAG_APPLICATION_USAGE_CONTROL = 0x9F07;
	/**
	 * The ICC and terminal version numbers differ only in the second tag byte, 0x08 against 0x09.
	 */
	public static final int TAG_APPLICATION_VERSION_NUMBER_ICC = 0x9F08;
	public static final int TAG_APPLICATION_VERSION_NUMBER_TERMINAL = 0x9F09;
	/* Additional Terminal Capabilities */
	public static final int TAG_ADDITIONAL_TERMINAL_CAPABILITIES = 0x9F40;
}
