package at.grid.data;

import at.grid.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Generic time series class with different modes for time step. Contains a vector with double values.
 *
 */
public class TimeSeries implements Serializable, Cloneable
{

    /**
     * Values in time order. Value i belongs to startDate plus i steps.
     */
    protected Vector<Double> values;
    protected String title;
    protected Date startDate;
    /**
     * stepUnit and stepLength keep the units passed in. stepMillis holds the same step in
     * milliseconds and is used only for index estimates.
     */
    protected int stepUnit;
    protected int stepLength;
    /**
     * Read/write cursor. -1 means no value is selected, as in a new or cleared series.
     */
    protected int pointer;
    protected int id;
    protected int dataUnit;
    protected long stepMillis;
    /**
     * Scratch calendar shared by the date methods. Each use sets its time first, so its state
     * between calls means nothing.
     */
    protected Calendar calendar;
    
    public final static int MINUTE = Calendar.MINUTE;
    public final static int HOUR = Calendar.HOUR;
    public final static int DAY = Calendar.DAY_OF_MONTH;
    
    /**
     * Constructs a TimeSeries instance initializing with another TimeSeries instance
     * 
     * @param ts TimeSeries to construct TimeSeries from
     */
    public TimeSeries(TimeSeries ts)
    {
        super();
        
        // The source must have a non-null title and start date. The cloned vector holds immutable
        // Double values, so the copy's values change independently.
        values = (Vector<Double>) ts.getVector().clone();
        title = new String(ts.getTitle());
        startDate = new Date(ts.getStartDate().getTime());
        stepUnit = ts.getStepUnit();
        stepLength = ts.getStepLength();
        pointer = ts.getPointer();
        id = ts.getID();
        dataUnit = ts.getDataUnit();
        stepMillis = ts.stepMillis;
        
        // A fresh calendar, so the two series never share the scratch calendar.
        calendar = new GregorianCalendar();
        calendar.setTime(ts.calendar.getTime());
        
    }
    

    public TimeSeries(String title, Date startDate, int stepLength, int stepUnit,
            int initialCapacity, int growSteps)
    {
        // Uses -1 as dataUnit and 0 as id.
        this(title, startDate, stepLength, stepUnit, -1, 0, initialCapacity, growSteps);
    }


    /**
     * Constructs a TimeSeries instance with time step defined by stepUnit and stepLength. Initially the
     * pointer is set to -1.
     * 
     * @param title Descriptive title of the TimeSeries
     * @param startDate Start date of the TimeSeries
     * @param stepLength Length of one time step in units given by stepUnit
     * @param stepUnit Length unit; currently one of Calendar.MINUTE, Calendar.HOUR and
     *            Calendar.DAY_OF_MONTH
     * @param dataUnit Unit of data stored in this time series. Valid units are defined in
     *            {@link Unit}
     * @param id Id of the time series unrelated to database. Might be set to components id or
     *            timestream/schema id.
     * @param initialCapacity Vector stores values in a Vector. Number on elements if class is
     *            created. Should be set as high as possible.
     * @param growSteps Vector stores values in a Vector. Number of elements to increase capacity if
     *            vector size is not enough and additional elements are added.
     */
    public TimeSeries(String title, Date startDate, int stepLength, int stepUnit, int dataUnit, int id,
            int initialCapacity, int growSteps)
    {
      
        // The title must not be null. A null start date is allowed here, but findIndex then
        // throws.
        this.values = new Vector<Double>(initialCapacity, growSteps);
        this.stepUnit = stepUnit;
        this.stepLength = stepLength;
        if (startDate == null)
          this.startDate = null;
        else
          this.startDate = new Date(startDate.getTime());
        this.title = new String(title);
        this.pointer = -1;
        this.id = id;
        this.dataUnit = dataUnit;

        this.calendar = new GregorianCalendar();
        this.calendar.clear();
        
        // Deliberate fall-through converts the local stepLength to minutes, while the field keeps
        // the original value. Example: 2 DAY gives 2 × 24 × 60 = 2880 minutes, so stepMillis is
        // 172,800,000.
        switch (stepUnit)
        {
            case DAY:
                stepLength *= 24; // length in hours
            case HOUR:
                stepLength *= 60; // length in minutes
            case MINUTE:
                break;
            // Only minute, hour and day steps are supported. Anything else is rejected before
            // stepMillis is set.
            default:
                throw new IllegalArgumentException("Undefined time step unit for TimeSeries '"
                        + this.title + "'");
        }
        
        stepMillis = stepLength * 60 * 1000;
    }


    /**
     * Determines index in the values vector from a given Date. Takes the time series step, start date,
     * etc. into account.
     * 
     * @param date Date to calculate index for
     * @return Index in values array corresponding to the given date if it is compatible with the
     *         current time series
     * @throws IllegalArgumentException if no matching index can be found (due to different time
     *             intervals
     */
    protected synchronized int findIndex(Date date)
    {
        int index = 0;

        if (startDate == null)
            throw new IndexOutOfBoundsException("No start date defined for TimeSeries '"
                    + title + "'");
        // First estimate from elapsed milliseconds. For example, a start of 00:00 with hourly
        // steps and a date of 05:00 gives index 5. Calendar steps in the local time zone can
        // differ in milliseconds, so the estimate is corrected below by stepping the calendar.
        long delta = date.getTime() - startDate.getTime();
        index = (int) (delta / stepMillis);

        // add delta also to calendar and check if resulting date is equal
        // the date to find. This is the case only if the time step of actual
        // time series and date to find is identical
        calendar.setTime(startDate);
        calendar.add(stepUnit, index * stepLength);

        // Steps one unit at a time until the calendar reaches or passes the date, keeping index in
        // step with it.
        if (calendar.getTime().before(date))
        {
            while (calendar.getTime().before(date))
            {
                calendar.add(stepUnit, stepLength);
                index++;
            }
        }
        else if (calendar.getTime().after(date))
        {
            while (calendar.getTime().after(date))
            {
                calendar.add(stepUnit, -stepLength);
                index--;
            }
        }
        
        // Only a date exactly on the step grid matches. For example, 05:30 in an hourly series
        // walks to 06:00 and throws. The index may be negative or past the end, and callers check
        // the range.
        if (calendar.getTime().equals(date))
            return index;
        else
        {
            SimpleDateFormat sdf = new SimpleDateFormat();
            throw new IllegalArgumentException("No match found for date " +
                    sdf.format(calendar.getTime()) + " in TimeSeries '" + title + "'");
        }
    }

    
    /**
     * Adds a value at the end of the time series
     * 
     * @param val the value to add
     */
    public void addValue(double val)
    {
        // Appending also moves the pointer to the new last value.
        values.addElement(val);
        pointer = values.size() - 1;
    }

    
    /**
     * Decrements the pointer used to read values.
     */
    public void decPointer()
    {
        // Refuses to move the pointer below index 0.
        if (pointer <= 0)
            throw new IndexOutOfBoundsException("Pointer out of range in TimeSeries '" + title
                    + "': " + pointer);
        else
            pointer -= 1;
    }
    
    /**
     * Returns a copy holding running totals. A NaN adds nothing and repeats the previous total,
     * and a leading NaN starts the total at 0. Example: [1, NaN, 2] gives [1, 1, 3].
     */
    public TimeSeries getAccumulation()
    {
      TimeSeries ts = new TimeSeries(this);
      
      if (ts.getSize() > 0)
      {
        ts.setValue(0,new Double(ts.getValue(0)).isNaN() ? 0.0 : getValue(0));
      }
      
      for (int i = 1; i < ts.getSize(); i++)
      {
        // The previous total comes from the copy, and the new value from this unchanged series.
        ts.setValue(i,new Double(ts.getValue(i)).isNaN() ? ts.getValue(i-1) : (ts.getValue(i - 1) + getValue(i)) );
      }
      ts.setTitle("Acc. " + getTitle());
      return ts;
    }

    /**
     * Get current values data unit
     * 
     * @return the data unit
     * @see Unit
     */
    public int getDataUnit()
    {
        return dataUnit;
    }
    
    
    /**
     * Determines date from current pointer position
     * 
     * @return Date for pointer position, start date if pointer == 0
     */
    public Date getDate()
    {
        if (pointer == -1) 
            throw new IndexOutOfBoundsException("Pointer out of range in TimeSeries '" + title
                    + "': " + pointer);
        else
            return getDate(pointer);
    }


    /**
     * Determines date for a time series value by applying current step length, unit and start date
     * 
     * @param index Index in time series for which the date should be determined
     * @return Date for the given index
     */
    public Date getDate(int index)
    {
        if (index < 0 || index > values.size())
            throw new IndexOutOfBoundsException("Index out of range in TimeSeries '" + title + "': "
                    + index);

        // Calendar.add moves by calendar units, so a day step keeps the same clock time.
        calendar.setTime(startDate);
        calendar.add(stepUnit, index * stepLength);
        return calendar.getTime();
    }


    /**
     * Returns the date of the last value in the time series
     * 
     * @return the date of the last value in the time series
     */
    public Date getEndDate()
    {
        // Returns null when no start date is set. For an empty series the size term is -1, which
        // gives one step before the start.
        Date date = null;
        
        if (startDate != null)
        {
            calendar.setTime(startDate);
            calendar.add(stepUnit, (stepLength * (values.size() - 1)));
            date = calendar.getTime();
        }
        
        return date;
    }


    /**
     * Gets the time series ID
     * 
     * @return time series ID
     */
    public int getID()
    {
        return this.id;
    }


    /**
     * Returns index for current pointer position
     * 
     * @return Current index for pointer in the time series values
     */
    public int getIndex()
    {
        return pointer;
    }


    /**
     * Computes index for a specific date in the time series by calculating time difference to the
     * start date
     * 
     * @param theDate Date (with same hour, etc. as given by time step in time series) to get index
     *            for
     * @return Index in time series whose date matches date the given time step of the time series
     * @throws IndexOutOfBoundsException if index is not inside range of current values vector
     */
    public int getIndex(Date theDate)
    {
        int index;

        // findIndex throws IllegalArgumentException for a date off the step grid. This method adds
        // the range check against the stored values.
        index = findIndex(theDate);

        if (index < 0 || index >= values.size())
            throw new IndexOutOfBoundsException(
                    "Index out of bounds for date access in TimeSeries '" + this.title + "': "
                            + index);

        return index;
    }


    /**
     * Gets current position of the pointer to the values
     * 
     * @return Current position of pointer
     */
    public int getPointer()
    {
        return pointer;
    }
    
    public TimeSeries getSelection(Date startDate, Date endDate)
    {
      // The result keeps this series' step, title, id and unit but gets the new start date. It
      // holds one value per position from startIndex to endIndex, with NaN where this series has
      // no value.
      TimeSeries result = new TimeSeries(this);
      
      result.setStartDate(startDate);
      result.removeAllElements();
      
      int startIndex = Util.countDays(calendar,getStartDate(),startDate);
      int endIndex = Util.countDays(calendar,getStartDate(),endDate);
      
      for (int i = startIndex; i <= endIndex; i++)
      {
        result.addValue(i >= 0 && i < getSize() ? getValue(i) : Double.NaN);
      }
      
      return result;
    }
    

    /**
     * Determines size of the times series
     * 
     * @return Number of time records in the time series
     */
    public int getSize()
    {
        return values.size();
    }


    /**
     * Returns start date of the TimeSeries
     * 
     * @return Start date
     */
    public Date getStartDate()
    {
        return startDate;
    }


    /**
     * Returns the length of one time step in units obtained from {@link #getStepUnit()}
     * 
     * @return Length of one step
     */
    public int getStepLength()
    {
        return stepLength;
    }


    /**
     * Returns the step unit of one time step. It might be useful to convert this to a class
     * representing an step unit enumeration!
     * 
     * @return Unit of one step
     */
    public int getStepUnit()
    {
        return stepUnit;
    }


    /**
     * Returns the title of the TimeSeries
     * 
     * @return Title of the TimeSeries
     */
    public String getTitle()
    {
        return title;
    }


    /**
     * Returns value at current index defined by pointer position in the vector
     * 
     * @return Value at current index; if index is not valid a {@link IndexOutOfBoundsException} will
     *         be thrown
     */
    public double getValue()
    {
        if (pointer == -1)
            throw new IndexOutOfBoundsException("Pointer out of range in TimeSeries '" + title
                    + "': " + pointer);
        else
            return values.elementAt(pointer).doubleValue();
    }


    /**
     * Returns time series value at requested index
     * 
     * @param index Index in the value table to be returned
     * @return Value at index; if index is not valid a {@link IndexOutOfBoundsException} will be
     *         thrown
     */
    public double getValue(int index)
    {
        if (index < 0 || index >= values.size())
            throw new IndexOutOfBoundsException("Index out of range in TimeSeries '" + title + "': "
            		+ index);
        return values.elementAt(index).doubleValue();
    }

    /**
     * Returns time series value at requested index
     * 
     * @param index Index in the value table to be returned
     * @param defaultValue Value returned if index is not valid
     * @return Value at index, or defaultValue if index is not valid
     */
    public double getValue(int index, double defaultValue)
    {
      if (index < 0 || index >= values.size())
          return defaultValue;
      return values.elementAt(index).doubleValue();
    }

    
    /**
     * Returns time series value for a special date. Requires the time series to use times steps with
     * same length and time unit.
     * 
     * @param date Date to read data for.
     * @return Data for date; if date is not part of the time series corresponding to
     *         {@link #startDate} and {@link #stepLength} a {@link IllegalArgumentException} will be
     *         thrown
     */
    public double getValue(Date date)
    {
        return getValue(getIndex(date));
    }
    
    
    /**
     * Only an out-of-range index returns defaultValue. A date off the step grid or a missing start
     * date still throws.
     */
    public double getValue(Date date, double defaultValue)
    {
      int index = findIndex(date);
      if (index >= 0 && index < values.size())
      {
        return values.elementAt(index).doubleValue();
      }
      else
      {
        return defaultValue;
      }
    }
    

    /**
     * Gets the vector to read data from
     * 
     * TODO: make nessecary methods available, keep user from accessing vector directly
     * 
     * @return Vector holding the values
     */
    public Vector<Double> getVector()
    {
        // Returns the internal vector itself. Adding or removing through it does not move the
        // pointer.
        return values;
    }


    /**
     * Increases the pointer to read values by one. Throws an {@link IndexOutOfBoundsException} if
     * the pointer is already at the last value.
     */
    public void incPointer()
    {
        // Refuses to move the pointer past the last value.
        if (pointer == values.size() - 1)
            throw new IndexOutOfBoundsException("Pointer out of range in TimeSeries '" + title
                    + "': " + pointer);
        else
            pointer += 1;
    }


    /**
     * Initializes values
     * 
     * @param size Number of values in the time series values table to be initialized
     * @param val Value to be written in the new time series values table
     */
    public void init(int size, double val)
    {
        // Replaces all values. The pointer ends on the last one, or at -1 when size is 0.
        values.removeAllElements();
        for (int i = 0; i < size; i++)
        {
            values.addElement(val);
        }
        pointer = values.size() - 1;
    }


    /**
     * Overwrites values with data from specified start date. Result is a time series with new start
     * date and values given as parameter
     * 
     * @param startDate Start date of time series
     * @param size Number of values to set
     * @param val Value to be written
     */
    public void init(Date startDate, int size, double val)
    {
        this.startDate = new Date(startDate.getTime());
        init(size, val);
    }
    
    
    /**
     * Subtracts a given TimeSeries which has a different start date, but identical time step size.
     * Values without a counterpart in the subtracted series are set to NaN.
     * 
     * @param ts2 TimeSeries to subtract
     * @return Subtracted time series
     */
    public TimeSeries minus(TimeSeries ts2) throws IncompatibleDataException
    {
        TimeSeries ts = new TimeSeries(this);
        
        // Both series must share step unit and step length. Their start dates may differ.
        if (this.stepUnit != ts2.stepUnit || this.stepLength != ts2.stepLength)
            throw new IncompatibleDataException("Incompatible TimeSeries for calculation " +
                    "(different time step)");
        
        // Position of this start date in ts2. For example, it is 2 when this series starts two
        // steps later, so value i is paired with ts2 value i + 2. Throws if this start date is not
        // on the ts2 grid. The result has this series' length, with NaN where ts2 has no value.
        int index = ts2.findIndex(this.startDate);
        for (int i = 0; i < this.getSize(); i++)
        {
            ts.setValue(i, (index < 0 || index >= ts2.getSize() ? Double.NaN : this.getValue(i) -
                    ts2.getValue(index)));
            index++;
        }
        
        return ts;
    }


    /**
     * Removes all values from content vector
     * 
     * @see Vector#removeAllElements()
     */
    public void removeAllElements()
    {
        values.removeAllElements();
        pointer = -1;
    }


    /**
     * Removes all data and resets parameters to default
     */
    public void reset()
    {
        // Title, start date and time step are kept.
        values.removeAllElements();
        pointer = -1;
        id = -1;
        dataUnit = 0;
    }


    /**
     * Sets the dataunit of values in this time series according to {@link Unit}.
     * 
     * @param dataUnit
     */
    public void setDataUnit(int dataUnit)
    {
        this.dataUnit = dataUnit;
    }


    /**
     * Sets an ID
     * 
     * @param id
     */
    public void setID(int id)
    {
        this.id = id;
    }


    /**
     * Set the current vector pointer to a new value. New value has to be inside the current range of
     * the vector. No throws from the vector get caught.
     * 
     * @param newPointer Pointer to a new value. Has to be inside the current range of the vector.
     */
    public void setPointer(int newPointer)
    {
        if (newPointer < 0 || newPointer >= values.size())
            throw new IndexOutOfBoundsException("Index out of range in TimeSeries '" + title + "': "
            		+ newPointer);
        pointer = newPointer;
    }
    
    public void setStartDate(Date newDate)
    {
        // A null date cannot be set here, unlike in the constructor.
        startDate = new Date(newDate.getTime());
    }
    
    
    /**
     * Sets time step parameters
     * @param stepLength
     * @param stepUnit
     */
    public void setTimeStep(int stepLength, int stepUnit)
    {
      // stepMillis is not recomputed. findIndex uses it only for its first estimate, and its
      // calendar walk then corrects the index.
      this.stepLength = stepLength;
      this.stepUnit = stepUnit;
    }


    /**
     * Sets the TimeSeries' title
     * 
     * @param newTitle Title for the TimeSeries
     */
    public void setTitle(String newTitle)
    {
        this.title = new String(newTitle);
    }


    /**
     * Sets value at current index
     * 
     * @param value New value at current index
     */
    public void setValue(double value)
    {
        if (pointer == -1)
            throw new IndexOutOfBoundsException("Pointer out of range in TimeSeries '" + title
                    + "': " + pointer);

        values.setElementAt(value, pointer);
    }


    /**
     * Updates data value at a specific index (replaces old value)
     * 
     * @param index Index of data value to update
     * @param value New value
     */
    public void setValue(int index, double value)
    {
        if (index < 0 || index > values.size())
            throw new IndexOutOfBoundsException("Index out of range in TimeSeries '" + title + "': "
            		+ index);

        values.setElementAt(value, index);
    }

    /**
     * Updates data value at a specific date
     * 
     * @param date Date of data value to update
     * @param value New value
     */
    public void setValue(Date date, double value)
    {
        int index = getIndex(date);
        values.setElementAt(value, index);
    }

}
