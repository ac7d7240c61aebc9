package com.pelbezo.punku.infrastructure.persistence.ormlite;

import android.text.format.Time;

import com.pelbezo.punku.R;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts between int Unix seconds and "dd/MM/yyyy HH:mm:ss" text. Both directions use GMT, so
 * the text shows the stored value with no local shift.
 */
public abstract class TimeConversion {
	
	public static String unixToDate(int unixtime) {
		
		SimpleDateFormat date_format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		date_format.setTimeZone(TimeZone.getTimeZone("GMT"));

		// Widen to long before multiplying. In int arithmetic, values past about 24 days of
		// seconds would overflow. Example: 86400 becomes 86400000 ms, printed as 02/01/1970
		// 00:00:00.
		Date date = new Date((long) unixtime * 1000);

		return date_format.format(date);
	}
 
	// formato de la cadena de fecha debe ser: dd/MM/yyyy HH:mm:ss
	public static int dateToUnix(String line) throws ParseException {

		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));

		long unix;

		try {
			Date d = f.parse(line);

			long mili = d.getTime();

			unix = mili / 1000;
		} catch (ParseException e) {
			// Unparseable text ends up as IllegalArgumentException with a localized message, not
			// the declared ParseException.
			throw new IllegalArgumentException(PunkuApplication.getContext()
					.getString(R.string.registro_validation_FechaFormatoNoValido));
		}

		return (int) unix;
	}
	
	public static String currentDate(String format) {
		Time now = new Time();
		now.setToNow();
		return now.format(format);
	}
	
	/**
	 * Returns local wall-clock time stored as if it were GMT: now plus the zone's raw offset, with
	 * no daylight saving. Example: at UTC-3, 12:00 UTC gives a value that unixToDate prints as
	 * 09:00.
	 */
	public static int currentUnix() {
		//System.currentTimeMillis() is number of
		//milli seconds since 1970 Jan 01
		//need to remove last 3 digits from end (to truncate milli's to get seconds)
		long unixtime = System.currentTimeMillis() / 1000L;

		// desplazamiento de la zona horaria local, en segundos
		long localTimeOffset = TimeZone.getDefault().getRawOffset()/1000L; 

		return (int) (unixtime + localTimeOffset);
	}
	
	//recibe la fecha unix(numero de segundos desde 1970)
	//retorna un string con el dia de la semana correspondiente
	public static String day(int unixtime) {
		// Reads year, month and day back out of the GMT text by position and rebuilds the date in
		// a default-zone Calendar, where months are 0-based. dias must list Monday through Sunday
		// in order.
		String date = unixToDate(unixtime);
		
		String[] dias = PunkuApplication.getContext().getResources().getStringArray(R.array.calendar_array);
		
		//create java calendar instance
		Calendar calendar = Calendar.getInstance();
		
		calendar.set(Integer.parseInt(date.substring(6, 10)),
				    Integer.parseInt(date.substring(3, 5))-1,
				    Integer.parseInt(date.substring(0, 2)));
		
		String nombreDia = "";
		
		if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY) 
			nombreDia = dias[0];
		else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY) 
			nombreDia = dias[1];
		else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY) 
			nombreDia = dias[2];
		else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY) 
			nombreDia = dias[3];
		else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY) 
			nombreDia = dias[4];
		else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY) 
			nombreDia = dias[5];
		else if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY) 
			nombreDia = dias[6];
		
		return nombreDia;
		
	}
}
