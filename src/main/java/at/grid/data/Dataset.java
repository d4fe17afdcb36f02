package at.grid.data;

import java.util.Vector;

/**

 This class implements a collection of double data values representing for example time series. The Dataset can be either one- or two-dimensional. A time series can be represented by either one-dimensional datasets, where the x-value is the record index ranging from 0 to the maximum number of records, or two-dimensional datasets, where each record contains a x-value of the time and a y-value of that specific time. The max. size of such a Dataset is predefined at initialisation time and cannot be exceeded.
<p>

 The Dataset contains an internal pointer (= record number) to a specific value. It can be increased or decreased by one or set to a given position. The x- and y-value at the position of the pointer can be retrieved, as well as the y-value for a given x-value. For x-values not directly available the y-value can be interpolated.
<p>

 <ul>
 <li><b>set(x, y)</b> direct assignment of y-value for a given x-location; In case of 1-D datasets this is only allowed for integer x</li>
 </ul>

 Dimension:
 <ul>
 <li> one or two dimensional dataset, default: 1-D</li>
 </ul>
*/


public class Dataset {

/** defines the code for undefined data */
  public static final int NODATA = -9999;

  /** description of dataset, e.g. station name */
  public String title;

  /** maximum size of data - are allocated for dim=1 size entries, for dim=2 2*size entries */
  public int size;

  /** defines dimension of dataset, 1 or 2 */
  public int dim;

  /** length = size * dim */
  public int length;

  /** array of x-values followed by y-values, or y-values only for dim=1 */
  protected double [] values;

  /**
   * Pointer to a specific x,y data entry
   */
  public int ptr;

  /**
   * minimum y-value
   */
  public double minY;

  /**
   * maximum y-value
   */
  public double maxY;

  /**
   * minimum x-value
   */
  public double minX;

  /**
   * maximum x-value
   */
  public double maxX;

  /**
   * average y-value
   */
  public double aveY;

/**
 * Sum of all y-data
 */
public double sumY;

  /**
   * Number of stored records. In 2-D datasets the records occupy slots 0 to count-1, ordered by
   * ascending x.
   */
  private int count;



    public Dataset() {
	this("", 1, 1);
    }

/**
 * creates a one-dimensional dataset with size empty elements
 */
  public Dataset(int _size) {
      this("", _size, 1);
  }

  public Dataset(int _size, int _dim) {
    this("", _size, _dim);
  }


    /**

    creates a dataset with the title, size and dimension of the given dataset and copies its values

    */
    public Dataset(Dataset _dataset) {
        this(_dataset.title, _dataset.size, _dataset.dim);
	for (int i = 0; i < _dataset.length; i++) {
	    values[i] = _dataset.values[i];
	}
	count = _dataset.count;
	recalcStatistics();
    }

    public Dataset(String _title, int _size) {
	this(_title, _size, 1);
    }

/**
 * for 1-d datasets with size empty elements of dimension 1 are allocated
 * for 2-d datasets 2*size empty elements are allocated.
 */
public Dataset(String _title, int _size, int _dim) {
    // An invalid dimension ends the whole JVM instead of throwing.
    if (_dim < 1 || _dim > 2) {
	System.out.println("Error: Dataset dimension must be 1 or 2");
	System.exit(0);
    }
  title = new String(_title);
  size  = _size;
  dim   = _dim;
  length = size * dim;
  values = new double [length];
  // Every slot starts as NODATA, so an unset 1-D value reads as NODATA.
  reset();
}

public Dataset(Vector _vector) {
    this("", _vector.size(), 1);
    for (int i = 0; i < _vector.size(); i++) {
	values[i] = ((Double)_vector.elementAt(i)).doubleValue();
	if (values[i] != NODATA) {
	    count++;
	}
    }
    recalcStatistics();
}

/**
 * returns index where x-value is >= value; throws exception for non-integer values in one-dimensional datasets
 */
private int getIndex(double value) throws Exception {
  // count is the append position, used when no stored x is >= value.
  int index = count;
    if (dim == 1) {
	int x = (int)value;
	if ((double) x != value) {
	    throw new Exception("This dataset is only one-dimensional, only integer x allowed");
	} else {
	    index = x;
	}
    } else {
	// Scans downward while x >= value, so the result is the smallest such index. For example, with
	// xs {1, 3, 5}, value 4 gives 2 and value 6 gives 3.
	for (int i = count - 1; i >= 0; i--) {
	    if (values[i] >= value) {
	      index = i;
	    } else {
		break;
	    }
	}
    }
    return index;
}

/**
 * For 2-D data, the records from pos upward are shifted up one slot in both halves before writing.
 * This needs count < size, which set checks.
 */
private void insert(int pos, double x, double y) {
    if (dim == 1) {
	values[pos] = y;
    } else {
	for (int i = count; i > pos; i--) {
	    values[i] = values[i - 1];
	    values[size + i] = values[size + i - 1];
	}
	values[pos] = x;
	values[pos + size] = y;
    }
    count++;
}

/**
 * 1-D removal only marks the slot NODATA. 2-D removal shifts the following records down.
 */
private void remove(int pos) {
    if (dim == 1) {
	values[pos] = NODATA;
    } else {
	for (int i = pos; i < count - 1; i++) {
	    values[i] = values[i + 1];
	    values[i + size] = values[size + i + 1];
	}
	values[count - 1] = NODATA;
	values[size + count - 1] = NODATA;
    }
    count--;
}

/**
 * recalculates several data values
 * sum, minY, maxY, minX, maxX, aveY
 */
protected void recalcStatistics() {
    sumY = 0;
    minY = NODATA;
    maxY = NODATA;
    minX = NODATA;
    maxX = NODATA;
    aveY = NODATA;
    if (dim == 1) {
	for (int i = 0; i < size; i++) {
	    if (values[i] != NODATA) {
		sumY += values[i];
		if (values[i] < minY || minY == NODATA) {
		    minY = values[i];
		}
		if (values[i] > maxY || maxY == NODATA) {
		    maxY = values[i];
		}
		if (minX == NODATA) {
		    minX = i;
		}
		maxX = i;
	    }
	}
    } else {
	for (int i = 0; i < count; i++) {
	    sumY += values[size + i];
	    if (values[size + i] < minY || minY == NODATA) {
		minY = values[size + i];
	    }
	    if (values[size + i] > maxY || maxY == NODATA) {
		maxY = values[size + i];
	    }
	    if (minX == NODATA) {
		minX = values[i];
	    }
	    maxX = values[i];
	}
    }
    if (count > 0) {
	aveY = sumY / (double) count;
    }
}


  /**
   * pointer is decrement by one, lowest possible value is 0
   */
  public void decPtr() {
      ptr --;
      if (ptr < 0) {
	  ptr = 0;
      }
  }




    /**

    Returns a summary of x,y - min max and some statistics on the dataset.
    <p>
    result:

    <pre>
     Description :    title
     Dimension   :    dimension of dataset: dim
     Records     :    number of records
     Pointer     :    current position of pointer
     X-min       :    lowest x-value
     X-max       :    highest x-value
     Y-min       :    minimum y-value
     Y-max       :    maximum y-value
     Y-ave       :    average y-value
     Y-sum       :    sum of all y-values
    </pre>

    */
    public String describe() {
        return "Description : " + title + "\n" +
               "Dimension   : " + dim    + "\n" +
               "Records     : " + count  + "\n" +
               "Pointer     : " + ptr    + "\n" +

               "X-min       : " + minX   + "\n" +
               "X-max       : " + maxX   + "\n" +
               "Y-min       : " + minY   + "\n" +
               "Y-max       : " + maxY   + "\n" +
               "Y-ave       : " + (int)(aveY * 100 + 0.5) / 100.0 + "\n" +
               "Y-sum       : " + (int)(sumY * 100 + 0.5) / 100.0;
    }

    /**
     * gets y-value for the given x-value
     */
    public double get(double x) {
	// 1-D lookups need an integer x. 2-D lookups need an exact x match. Otherwise the result is
	// NODATA; use interpol for x values between records.
	double y = NODATA;
	if (dim == 1) {
	    int i = (int)x;
	    if (x == (double)i && i >= 0 && i < size) {
		y = values[i];
	    }
	} else {
	    int pos = 0;
	    for (int i = 0; i < count; i++) {
		if (values[i] <= x) {
		    pos = i;
		} else {
		    break;
		}
	    }
	    // pos is the last record with x <= the given x, and only exact equality returns its y.
	    if (values[pos] == x) {
		y = values[pos + size];
	    }
	}
	return y;
    }

  /**
   * gets x-value found at pointer address
   */
  public double getXatPtr() {
    if (dim == 1) {
	return (double) ptr;
    } else {
	return values[ptr];
    }
  }

  /**
   * gets y-value found at pointer address
   */
  public double getYatPtr() {
    if (ptr >= size) {
	return NODATA;
    }
    // (dim - 1) * size selects the y half: values[ptr] for 1-D, values[size + ptr] for 2-D.
    return values[(dim - 1) * size + ptr];
  }

/**
 * pointer is incremented by one. Uppermost allowed index is size
 */
public void incPtr() {

  ptr ++;
  if (ptr > size) {
    ptr = size;
  }

}

/**

 Interpolates a y-value for a given non-existing x-value. For 1-D datasets it is allowed only to interpolate between values of integer x, i.e. only for equidistant x-points, since there is no intermediate value between e.g. x = 1, y = 4.2 and x = 2, y = 7.8. x has to be >= 0 and < count. For 2-D data interpolation is done for the area where the x-range of the dataset fits to x. x does not have to be equidistant in this case.
 <p>

 <UL>
 <li> <B>interpol(double x)</B> interpolation of y value for a given x value</li>
 </UL>

*/
public double interpol(double x) {
    double y = NODATA;
    double x0, x1, y0, y1;
    if (dim == 1) {
	int i = (int)x;
	if (i < 0 || i >= count || i + 1 >= size) {
	    return y;
	}
	x0 = (double)i;
	x1 = x0 + 1;
	y0 = values[i];
        y1 = values[i + 1];
    } else {
	// -9999 here means no record has x <= the given x.
	int pos = -9999;
	int i;
	for (i = 0; i <= count; i++) {
	    if (values[i] <= x) {
		pos = i;
	    } else {
		break;
	    }
	}
	if (pos < 0 || pos == count) { // nichts gefunden!
	    return y;
	}
	x0 = values[pos];
	x1 = values[pos + 1];
	y0 = values[size + pos];
	y1 = values[pos + 1 + size];
    }
    // Linear interpolation. For example, x0 = 1, y0 = 4.2, x1 = 2, y1 = 7.8 and x = 1.5 give 6.0.
    y = y0 + (x - x0) / (x1 - x0) * (y1 - y0);
    return y;
}

    public void reset() {
	int i;
	for (i = 0; i < length; i++) {
            values[i] = NODATA;
        }
        ptr = 0;
        minY = NODATA;
        maxY = NODATA;
        minX = NODATA;
        maxX = NODATA;
        aveY = NODATA;
	sumY = 0;
	count = 0;
    }

/**

 Sets a y-value at a given position for a given dataset. Whether the value is inserted at available dataelements, overwritten or the data element is removed depends on the current value of the dataset at position x. Different actions as follows:

 <pre>
 dataset  y-value    action on dataset
                     1d      2d
   NODATA NODATA   no action   no action
   NODATA value    insert   insert
   value NODATA    remove   remove
   value value     overwrite   overwrite

 </pre>

 y has to be set to NODATA if record has to be removed.
 <p>
   It is recommended to use {@link #set(double, double)} rather than using {@link #insert} and/or {@link #remove} directly since in this case the statistics of the dataset are updated.
*/
public void set(double x, double y) throws Exception {
  // For 1-D data a non-integer x throws here. i is the slot of the y value in either layout.
  int index = getIndex(x);
  int i = (dim - 1) * size + index;

  // index == size means there is no free slot, which includes appending to a full 2-D dataset.
  if (index >= size) {
      throw new Exception("Dataset index out of range or maximum length of dataset reached");
  }

  int action = 0;

  if (dim == 1) {
      if (values[i] == NODATA && y != NODATA) {
	  action = 1;
      } else if (values[i] != NODATA && y == NODATA) {
	  action = 2;
      } else if (values[i] != NODATA && y != NODATA) {
	  action = 3;
      }
  } else {
      // For 2-D data, insert when no record with exactly this x sits at index.
      if (values[index] != x) {
	  if (y != NODATA) {
	      action = 1;
	  }
      } else {
	  if (y == NODATA) {
	      action = 2;
	  } else {
	      action = 3;
	  }
      }
  }

  switch (action) {
  case 0: // nothing to do
      return;
  case 1: // insert record
      if (y != NODATA) {
	  // A full dataset refuses inserts.
	  if (count == size) {
	      throw new Exception("Insert data record - maximum length of dataset already reached");
	  }
	  insert(index, x, y);
	  // An insert updates the statistics incrementally, without a full rescan.
	  if (minY == NODATA || y < minY) {
	      minY = y;
	  }
	  if (maxY == NODATA || y > maxY) {
	      maxY = y;
	  }
	  if (minX == NODATA || x < minX) {
	      minX = x;
	  }
	  if (maxX == NODATA || x > maxX) {
	      maxX = x;
	  }
	  sumY += y;
      } else {
	  return; // nothing to do
      }
      break;
    case 2: // remove record
	remove(index);
	// A removed value may have been the min or max, so all statistics are recomputed.
	recalcStatistics();
	return;
    case 3 : // record exists, overwrite
	  double oldVal = values[i];
	  values[i] = y;
	if (oldVal == maxY || oldVal == minY) {
	    // The old value may have been the min or max, so all statistics are recomputed.
	    recalcStatistics();
	    return;
	}
	if (y > maxY) {
	    maxY = y;
	}
	if (y < minY) {
	    minY = y;
	}
	// The sum changes by the difference. For example, overwriting 3 with 5 adds 2.
	sumY += (y - oldVal);
	break;
  }
  aveY = sumY / (double) count;
}


  /**

  Sets the dataset's pointer to a given position. Allowed range is 0 to size.<p>

  <ul>
   <li><b>ptr</b> position of pointer within dataset. For descriptions see {@link #ptr}
  </ul>
  */
public void setPtr(int _ptr) {
  // Clamps to 0..size, where size is one past the last slot.
  if (_ptr < 0) {
      _ptr = 0;
  } else if (_ptr > size) {
      _ptr = size;
  }
  ptr = _ptr;
}


}
