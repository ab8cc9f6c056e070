/*
 * Lists device kinds. Decoder sends each constant's ordinal, matching the index comments, to
 * native code. Keep this order fixed and append new constants at the end.
 */
package com.belsato.vh.decoder;

public enum DeviceType
{
	NONIN_9560_BT, // 0
	NONIN_3230_BLE, // 1
	ENTRA_MGH_BT, // 2
	PROPELLER_BLE, // 3
	IMPAK_BLE, // 4
	FORA_BT, // 5
	AND_BT, // 6
	CHOICEMMED_BT, // 7
	MIR_SPIROTEL_BT, // 8
	IDT_PE128_BLE, // 9
	ASTHMAPOLIS_BT, // 10
	AND_BLE, // 11
	HOMEDICS_BLE, // 12
	NIPRO_BLE, // 13
	ROCHE_ACCU_CHEK_BLE, // 14
	FORA_BLE, // 15
	POLYMAP_BT, // 16
	GLUCOSE_METER_BLE, // 17
	HEALTH_THERMOMETER_BLE, // 18
	WEIGHT_SCALE_BLE, // 19
	BLOOD_PRESSURE_BLE, // 20
	CHOICEMMED_BLE, // 21
	STRIIV_BLE, // 22
	STRIIV_BIO2_BLE, // 23
	VITALOGRAPH_BT, // 24
	ABBVIE_BLE, // 25
	ACTIGRAPH_BLE, // 26
	NOVARTIS_BLE, // 27
}
