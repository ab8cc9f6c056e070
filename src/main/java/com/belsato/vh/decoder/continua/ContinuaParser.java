/*
 * Turns an ASCII message of pipe-separated segment lines into a JSON object holding a protocol
 * tag, a measurements array and a deviceOptions object. parse decodes the bytes and wraps any
 * failure in DecodeException. parseMessage handles only OBX lines: it takes the second caret
 * component of field 3 as a key, then either records a device type or builds a Measurement from
 * fields 5, 6 and 14 and appends its JSON. measurements and deviceOptions are instance fields that
 * are never cleared, so repeated parse calls on one parser also return the results of all earlier
 * calls.
 */
package com.belsato.vh.decoder.continua;

import com.belsato.vh.utility.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContinuaParser implements MessageParser
{
	/**
	 * One observation line, holding the numeric value, the unit field and the time text. It builds
	 * its JSON on first request and caches it.
	 */
	final class Measurement
	{
		private Integer intValue = -1;
		private Double doubleValue = -1.0d;
		private String unitCode;
		private String time;
		private MeasurementType type;
		private JSONObject json;

		/**
		 * Needs at least 15 fields. An OBX line with 12 to 14 fields passes the length check in
		 * parseMessage but throws ArrayIndexOutOfBoundsException here, and a non-numeric field 5
		 * throws NumberFormatException; parse turns either into DecodeException.
		 */
		public Measurement(final String msgParts[], final MeasurementType type)
		{
			this.doubleValue = Double.valueOf(msgParts[5]);
			this.unitCode = msgParts[6];
			this.time = msgParts[14];
			this.type = type;
		}

		@Override
		public String toString()
		{
			return this.toJson().toString();
		}

		public JSONObject toJson()
		{
			// Built once, on the first call; toString and the measurements array then share the
			// same object.
			if (this.json == null)
			{
				this.json = new JSONObject();
				try
				{
					if (this.intValue != -1)
					{
						this.json.put("measurementValue", this.intValue);
					}

					// A reading of exactly -1.0 counts as unset, so it gets no measurementValue
					// key.
					if (this.doubleValue != -1)
					{
						this.json.put("measurementValue", this.doubleValue);
					}
					this.json.put("measurementType", this.type.toString());
					this.json.put("measurementTime", this.time);
					// The unit field is caret-separated, and its second component is the code
					// looked up; for example "code^MDC_DIM_KILO_G" gives "kg". A field with no
					// caret throws ArrayIndexOutOfBoundsException, which the JSONException catch
					// does not handle.
					final String unitParts[] = this.unitCode.split("\\^");
					String unit = unitMap.get(unitParts[1]);
					// Codes missing from unitMap become an empty unit string instead of null.
					if (unit == null)
					{
						unit = "";
					}
					this.json.put("measurementUnit", unit);
				}
				catch (final JSONException e)
				{
					e.printStackTrace();
				}
			}
			return this.json;
		}

	}

	/**
	 * toString gives the name written as measurementType. Every constant has its own case, so none
	 * of them returns unknown.
	 */
	enum MeasurementType
	{
		WEIGHT, HEIGHT, BMI, BODY_FAT, PULSE_RATE, BMR, VFL, AGE, SYSTOLIC_BP, DIASTOLIC_BP, MEAN_BP, O2_SAT;

		@Override
		public String toString()
		{
			switch (this)
			{
				case WEIGHT:
					return "weight";
				case HEIGHT:
					return "height";
				case BMI:
					return "bmi";
				case BODY_FAT:
					return "bodyFat";
				case PULSE_RATE:
					return "pulseRate";
				case BMR:
					return "bmr";
				case VFL:
					return "vfl";
				case AGE:
					return "age";
				case SYSTOLIC_BP:
					return "systolic";
				case DIASTOLIC_BP:
					return "diastolic";
				case MEAN_BP:
					return "meanArterialPressure";
				case O2_SAT:
					return "spO2";
				default:
					return "unknown";
			}
		}
	}

	/**
	 * Maps the unit code taken from field 6 to a short label; it is static and filled once, when
	 * the class loads.
	 */
	private static final Hashtable<String, String> unitMap;

	static
	{
		unitMap = new Hashtable<String, String>();
		unitMap.put("MDC_DIM_LB", "lb");
		unitMap.put("MDC_DIM_KILO_G", "kg");
		unitMap.put("MDC_DIM_INCH", "in");
		unitMap.put("MDC_DIM_PERCENT", "%");
		unitMap.put("MDC_DIM_CAL", "cal");
		unitMap.put("MDC_DIM_YR", "year");
		unitMap.put("MDC_DIM_KG_PER_M_SQ", "kg/sqm");
		unitMap.put("MDC_DIM_MMHG", "mmHg");
		unitMap.put("MDC_DIM_BEAT_PER_MIN", "beats/min");
		unitMap.put("MDC_DIM_STEP", "steps");
		unitMap.put("MDC_DIM_FOOT", "ft");
		unitMap.put("MDC_DIM_MIN", "minutes");
		unitMap.put("MDC_DIM_SEC", "seconds");
	}

	/**
	 * Grows on every parse call on this instance, and each returned result refers to this same
	 * array.
	 */
	private JSONArray measurements = new JSONArray();
	private JSONObject deviceOptions = new JSONObject();

	@Override
	public JSONObject parse(final byte[] bytes) throws DecodeException
	{
		try
		{
			// Bytes outside ASCII decode to replacement characters instead of throwing.
			final String strBuffer = new String(bytes, "US-ASCII");
			return this.parseMessage(strBuffer);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			// Any exception, including a bad index or number in a line, becomes a DecodeException
			// that keeps only the original message.
			throw new DecodeException(e.getMessage());
		}
	}

	private JSONObject parseMessage(final String content) throws JSONException, IOException, DecodeException
	{
		final JSONObject result = new JSONObject();
		result.put("protocol", ProtocolType.PCD01);

		final HashMap<String, String> messageMap = new HashMap<String, String>();
		final BufferedReader reader = new BufferedReader(new StringReader(content));
		String line;

		while ((line = reader.readLine()) != null)
		{
			// split drops trailing empty fields, so a line ending in pipes can yield fewer parts
			// than it appears to hold. An empty line gives one empty part and is skipped.
			final String parts[] = line.split("\\|");
			// MSH and OBR lines are skipped, only OBX lines are handled below, and lines of any
			// other type are ignored.
			if (parts.length > 0 && !"MSH".equals(parts[0]) && !"OBR".equals(parts[0]))
			{
				if ("OBX".equals(parts[0]))
				{
					// A short OBX line aborts the whole message, but measurements appended from
					// earlier lines stay in the instance field.
					if (parts.length < 12)
					{
						throw new DecodeException("Invalid OBX length. Should have 12 values but only has " + parts.length);
					}

					// Field 3 is the observation id; for example
					// "code^MDC_PRESS_BLD_NONINV_SYS^MDC" yields the key MDC_PRESS_BLD_NONINV_SYS.
					final String obsIdParts[] = parts[3].split("\\^");

					if (obsIdParts.length < 3)
					{
						throw new DecodeException("Invalid OBX observation id length. Should have 3 values but has " + obsIdParts.length);
					}

					final String key = obsIdParts[1];
					// Profile keys match by substring and are tested first, while measurement keys
					// below need an exact match. Keys matching nothing are ignored, and a later
					// profile line overwrites type.
					if (key.contains("MDC_DEV_SPEC_PROFILE_BP"))
					{
						try
						{
							this.deviceOptions.put("type", "bpm");
						}
						catch (final JSONException e)
						{
							e.printStackTrace();
						}
					}
					else if (key.contains("MDC_DEV_SPEC_PROFILE_SCALE"))
					{
						try
						{
							this.deviceOptions.put("type", "scale");
						}
						catch (final JSONException e)
						{
							e.printStackTrace();
						}
					}
					else if (key.contains("MDC_DEV_SPEC_PROFILE_HF_CARDIO"))
					{
						try
						{
							this.deviceOptions.put("type", "cardio");
						}
						catch (final JSONException e)
						{
							e.printStackTrace();
						}
					}
					else if (key.contains("MDC_DEV_SPEC_PROFILE_PULS_OXIM"))
					{
						try
						{
							this.deviceOptions.put("type", "pulse_oximeter");
						}
						catch (final JSONException e)
						{
							e.printStackTrace();
						}
					}
					else if ("MDC_TIME_SYNC_PROTOCOL".equals(key))
					{
					}
					// scale
					else if ("MDC_MASS_BODY_ACTUAL".equals(key))
					{
						// Each branch appends its JSON at once, so measurements keep the order of
						// their OBX lines.
						final Measurement weight = new Measurement(parts, MeasurementType.WEIGHT);
						this.measurements.put(weight.toJson());
						Logger.v("ContinuaDecoder", "weight " + weight);
					}
					else if ("MDC_LEN_BODY_ACTUAL".equals(key))
					{
						final Measurement height = new Measurement(parts, MeasurementType.HEIGHT);
						this.measurements.put(height.toJson());
						Logger.v("ContinuaDecoder", "height " + height);
					}
					else if ("MDC_RATIO_MASS_BODY_LEN_SQ".equals(key))
					{
						final Measurement bmi = new Measurement(parts, MeasurementType.BMI);
						this.measurements.put(bmi.toJson());
						Logger.v("ContinuaDecoder", "bmi " + bmi);
					}
					else if ("MDC_BODY_FAT".equals(key))
					{
						final Measurement bodyFat = new Measurement(parts, MeasurementType.BODY_FAT);
						this.measurements.put(bodyFat.toJson());
						Logger.v("ContinuaDecoder", "body fat " + bodyFat);
					}
					else if ("BME".equals(key))
					{
						final Measurement bmr = new Measurement(parts, MeasurementType.BMR);
						this.measurements.put(bmr.toJson());
						Logger.v("ContinuaDecoder", "bmr " + bmr);
					}
					else if ("VFL".equals(key))
					{
						final Measurement vFl = new Measurement(parts, MeasurementType.VFL);
						this.measurements.put(vFl.toJson());
						Logger.v("ContinuaDecoder", "vfl " + vFl);
					}
					else if ("BA".equals(key))
					{
						final Measurement bodyAge = new Measurement(parts, MeasurementType.AGE);
						this.measurements.put(bodyAge.toJson());
						Logger.v("ContinuaDecoder", "body age " + bodyAge);
					}

					// BPM
					else if ("MDC_PRESS_BLD_NONINV_SYS".equals(key))
					{
						final Measurement sysBp = new Measurement(parts, MeasurementType.SYSTOLIC_BP);
						this.measurements.put(sysBp.toJson());
						Logger.v("ContinuaDecoder", "sys bp " + sysBp);
					}
					else if ("MDC_PRESS_BLD_NONINV_DIA".equals(key))
					{
						final Measurement diaBp = new Measurement(parts, MeasurementType.DIASTOLIC_BP);
						this.measurements.put(diaBp.toJson());
						Logger.v("ContinuaDecoder", "dia bp " + diaBp);
					}
					else if ("MDC_PULS_RATE_NON_INV".equals(key))
					{
						final Measurement pulseRate = new Measurement(parts, MeasurementType.PULSE_RATE);
						this.measurements.put(pulseRate.toJson());
						Logger.v("ContinuaDecoder", "pulse " + pulseRate);
					}
					else if ("MDC_PRESS_BLD_NONINV_MEAN".equals(key))
					{
						final Measurement meanBp = new Measurement(parts, MeasurementType.MEAN_BP);
						this.measurements.put(meanBp.toJson());
						Logger.v("ContinuaDecoder", "mean bp " + meanBp);
					}

					// pulse oximeter
					else if ("MDC_PULS_OXIM_PULS_RATE".equals(key))
					{
						// Oximeter pulse uses the same PULSE_RATE type as the blood pressure
						// pulse, so the output does not tell the two apart.
						final Measurement pulseRate = new Measurement(parts, MeasurementType.PULSE_RATE);
						this.measurements.put(pulseRate.toJson());
						Logger.v("ContinuaDecoder", "pulse " + pulseRate);
					}
					else if ("MDC_PULS_OXIM_SAT_O2".equals(key))
					{
						final Measurement spO2 = new Measurement(parts, MeasurementType.O2_SAT);
						this.measurements.put(spO2.toJson());
						Logger.v("ContinuaDecoder", "spO2 " + spO2);
					}
				}
			}
		}

		// Stores references to the instance fields rather than copies, so later parse calls also
		// change results returned earlier.
		result.put("measurements", this.measurements);
		result.put("deviceOptions", this.deviceOptions);
		return result;
	}
}
