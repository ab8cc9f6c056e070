/*
 * Holds shared data for the apdu package: a lookup from numeric attribute ids to readable names,
 * used when printing attribute entries, and several fixed byte sequences. buildApdu is the one
 * method. It copies the base sequence into a new array and patches its id bytes, so the shared
 * sequence stays the same between calls.
 */
package com.belsato.vh.apdu;

import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ApduConstants
{
	/**
	 * Public and mutable, so any code can add or replace names. SparseArray.get returns null for
	 * an id not listed here, and AttributeEntry then prints that name as null.
	 */
	public static SparseArray<String> attributeNames = new SparseArray<String>();
	// @formatter:off
	static
	{
		attributeNames.put(0x922, "mdc_attr_id_instno");
		attributeNames.put(0x928, "mdc_attr_id_model");
		attributeNames.put(0x941, "mdc_att_metric_store_capac_cnt");
		attributeNames.put(0x943, "mdc_att_metric_store_sample_alg");
		attributeNames.put(0x944, "mdc_attr_metric_store_usage_cnt");
		attributeNames.put(0x951, "mdc_attr_num_seg");
		attributeNames.put(0x953, "mdc_attr_op_stat");
		attributeNames.put(0x955, "mdc_attr_power_stat");
		attributeNames.put(0x97B, "mdc_attr_seg_usage_cnt");
		attributeNames.put(0x984, "mdc_attr_sys_id");
		attributeNames.put(0x986, "mdc_attr_sys_type");
		attributeNames.put(0x988, "mdc_attr_time_batt_remain");
		attributeNames.put(0x98A, "mdc_attr_time_end_seg");
		attributeNames.put(0x992, "mdc_attr_time_start_seg");
		attributeNames.put(0x99C, "mdc_attr_val_batt_charge");
		attributeNames.put(0x9E8, "mdc_attr_time_rel_hi_res");
		attributeNames.put(0x9E9, "mdc_attr_time_stamp_rel_hi_res");
		attributeNames.put(0xA44, "mdc_attr_dev_config_id");
		attributeNames.put(0xA45, "mdc_attr_mds_time_info");
		attributeNames.put(0xA46, "mdc_attr_metric_spec_small");
		attributeNames.put(0xA4D, "mdc_attr_pm_store_capab");
		attributeNames.put(0xA4E, "mdc_attr_pm_seg_map");
		attributeNames.put(0xA55, "mdc_attr_attribute_val_map");
		attributeNames.put(0xA57, "mdc_attr_pm_store_label_string");
		attributeNames.put(0xA58, "mdc_attr_pm_seg_label_string");
		attributeNames.put(0xA5A, "mdc_attr_sys_type_spec_list");
		attributeNames.put(0xA63, "mdc_attr_clear_timeout");
		attributeNames.put(0xA64, "mdc_attr_transfer_timeout");
		attributeNames.put(0xC0D, "mdc_act_seg_get_info");
		attributeNames.put(0xC1C, "mdc_act_seg_trig_xfer");
		attributeNames.put(0xD21, "mdc_noti_segment_data");
	}

	// @formatter:on
	static final byte[] aarqTemplate = new byte[]
	{
		(byte) 0xE3, 0x00,//
		0x00, 0x2C,//
		0x00, 0x00,//
		0x50, 0x79,//
		0x00, 0x26,//
		(byte) 0x80, 0x00,//
		0x00, 0x00,//
		(byte) 0x80, 0x00,//
		(byte) 0x80, 0x00,//
		0x00, 0x00,//
		0x00, 0x00,//
		0x00, 0x00,//
		(byte) 0x80, 0x00,//
		0x00, 0x00,//
		0x00, 0x08,//
		0x43, 0x43,//
		0x4D, 0x45,//
		0x44, 0x4D,//
		0x4F, 0x4E,//
		0x00, 0x00,//
		0x00, 0x00,//
		0x00, 0x00,//
		0x00, 0x00,//
		0x00, 0x00
	};

	/**
	 * An 18-byte fixed sequence that other classes in this package can read directly. final fixes
	 * only the reference, so package code can still change its bytes.
	 */
	static final byte[] initTemplate = new byte[]
	{
		(byte) 0xE7, 0x00,//
		0x00, 0x0E,//
		0x00, 0x0C,//
		0x10, 0x01,//
		0x01, 0x03,//
		0x00, 0x06,//
		0x00, 0x00,//
		0x00, 0x00,//
		0x00, 0x00
	};

	/**
	 * The same 18-byte length as initTemplate; the two differ only at index 7 and index 13.
	 */
	static final byte[] getTemplate = new byte[]
	{
		(byte) 0xE7, 0x00,//
		0x00, 0x0E,//
		0x00, 0x0C,//
		0x10, 0x02,//
		0x01, 0x03,//
		0x00, 0x06,//
		0x00, 0x10,//
		0x00, 0x00,//
		0x00, 0x00
	};

	/**
	 * A 24-byte fixed sequence, package-private like the others.
	 */
	static final byte[] actionTemplate = new byte[]
	{
		(byte) 0xE7, 0x00,//
		0x00, 0x14,//
		0x00, 0x12,//
		0x10, 0x03,//
		0x01, 0x07,//
		0x00, 0x0C,//
		0x00, 0x10,//
		0x0C, 0x0D,//
		0x00, 0x06,//
		0x00, 0x01,//
		0x00, 0x02,//
		0x00, 0x00
	};

	/**
	 * A 20-byte sequence that is private and not final; in this class only buildApdu reads it, and
	 * it copies it before patching.
	 */
	private static byte[] baseTemplate = new byte[]
	{
		(byte) 0xE7, 0x00,//
		0x00, 0x10,//
		0x00, 0x0E,//
		0x10, 0x04,//
		0x01, 0x07,//
		0x00, 0x08,//
		0x00, 0x10,//
		0x0C, 0x1C,//
		0x00, 0x02,//
		0x00, 0x00
	};

	/**
	 * copies the base template and writes the given id big-endian into its last two bytes
	 */
	static byte[] buildApdu(final short ROID)
	{
		// Copying into a new array keeps the shared template unchanged, so each call starts from
		// the same bytes and callers may change the returned array freely.
		final byte[] apdu = new byte[baseTemplate.length];
		for (int i = 0; i < baseTemplate.length; i++)
		{
			apdu[i] = baseTemplate[i];
		}

		{
			// Sets indexes 6 and 7 to 0x10 and 0x04, because big-endian order puts the high byte
			// first.
			final ByteBuffer msgH = ByteBuffer.allocate(2);
			msgH.order(ByteOrder.BIG_ENDIAN);
			msgH.putShort((short) 0x1004);
			final byte[] shortBytes = msgH.array();
			apdu[6] = shortBytes[0];
			apdu[7] = shortBytes[1];
		}

		{
			// The id goes into the last two bytes, indexes 18 and 19 of the 20-byte array. For
			// example, ROID 0x0102 gives 0x01 then 0x02, and (short) 0xFF00 gives 0xFF then 0x00.
			final ByteBuffer rot = ByteBuffer.allocate(2);
			rot.order(ByteOrder.BIG_ENDIAN);
			rot.putShort(ROID);
			final byte[] shortBytes = rot.array();
			apdu[baseTemplate.length - 2] = shortBytes[0];
			apdu[baseTemplate.length - 1] = shortBytes[1];
		}
		return apdu;
	}
}
