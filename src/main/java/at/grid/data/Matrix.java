/*
 * Holds a row-major two-dimensional array of doubles and offers cell access, scalar and matrix
 * products, and builders for a 3x3 yaw-pitch-roll rotation and a 3x1 vertical column vector. A
 * scalar product changes this matrix in place, while a matrix product builds a new one. The main
 * method rotates the unit vertical vector through a range of pitch and roll angles and prints each
 * result.
 */
package at.grid.data;

public class Matrix
{
  double[][] values;
  
  public Matrix()
  {
    int[] size = {0, 0};
    // Array.newInstance with dimensions {0, 0} yields an array with no rows, so getRowCount and
    // getColCount both return 0.
    values = (double[][])java.lang.reflect.Array.newInstance(double.class, size);
  }

  public Matrix(int rows, int cols)
  {
    int[] size = {rows, cols};
    // Every cell starts at 0.0.
    values = (double[][])java.lang.reflect.Array.newInstance(double.class, size);
  }

  public Matrix(double[][] val)
  {
    // The caller's array is kept by reference, so setCell and multiply(double) also change the
    // caller's array.
    values = val;
  }

  public static Matrix createFromYawPitchRoll(double yaw, double pitch, double roll)
  {
    // Pitch is clamped to just under a right angle. Values below minus a right angle are not
    // clamped.
    if (pitch >= Math.PI/2)
    {
      pitch = Math.PI/2 - 0.000001;
    }
    // Rows form the product of rotations about z (yaw), y (pitch) and x (roll). For example, all
    // three angles at zero give the identity matrix.
    Matrix m1 = new Matrix(
      new double[][] {
        {Math.cos(yaw)*Math.cos(pitch), 
        Math.cos(yaw)*Math.sin(pitch)*Math.sin(roll) - Math.sin(yaw)*Math.cos(roll), 
        Math.cos(yaw)*Math.sin(pitch)*Math.cos(roll) + Math.sin(yaw)*Math.sin(roll)}, 
        {Math.sin(yaw)*Math.cos(pitch), 
        Math.sin(yaw)*Math.sin(pitch)*Math.sin(roll) + Math.cos(yaw)*Math.cos(roll), 
        Math.sin(yaw)*Math.sin(pitch)*Math.cos(roll) - Math.cos(yaw)*Math.sin(roll)}, 
        {- Math.sin(pitch), 
        Math.cos(pitch)*Math.sin(roll), 
        Math.cos(pitch)*Math.cos(roll)}
      }
    );
  
    return m1;
  }
  
  public static Matrix createVertical(double z)
  {
    return new Matrix(new double[][] {{0},{0},{z}});
  }
  
  public static void main(String args[])
  {
    Matrix v = new Matrix(3,1);
    v.setCell(2, 0, 1.0);
    System.out.println(v);
    
    System.out.println("Yaw = 0");
    for (int pitch = -45; pitch <= 45; pitch += 15)
    {
      System.out.println("  Pitch = " + pitch);
      Matrix r = Matrix.createFromYawPitchRoll(0,Math.toRadians(pitch),0);
      // With v = (0,0,1), the product is the third column, (sin p, 0, cos p); at 45 degrees both
      // nonzero entries are about 0.707.
      System.out.println(r.multiply(v));
    }
    System.out.println("-----------");
    System.out.println("Yaw = 0");
    for (int roll = -45; roll <= 45; roll += 15)
    {
      System.out.println("  Roll = " + roll);
      Matrix r = Matrix.createFromYawPitchRoll(0,0,Math.toRadians(roll));
      // For roll r the product is (0, -sin r, cos r).
      System.out.println(r.multiply(v));
    }
  }

  public double getCell(int row, int col)
  {
    return values[row][col];
  }

  public int getColCount()
  {
    // The column count is taken from row 0, so rows are assumed to share one length.
    if (values.length > 0)
    {
      return values[0].length;
    }
    return 0;
  }
  
  public int getRowCount()
  {
    return values.length;
  }

  public double[][] getValues()
  {
    return values;
  }

	/**
	 * The scalar product mutates this matrix and returns this, not a copy.
	 */
	public Matrix multiply(double factor)
  {
    for (int i = 0; i < values.length; i++)
    {
      for (int j = 0; j < values[i].length; j++)
      {
        setCell(i,j,getCell(i,j) * factor);
      }
    }
    
    return this;
  }

  public Matrix multiply(Matrix m)
  {
    Matrix result = null;
    // Dimensions that do not match return null. For example, 3x3 times 3x1 gives a new 3x1 matrix.
    if (getColCount() == m.getRowCount())
    {
      int linkedDim = getColCount();
      int otherDim = m.getColCount();
      result = new Matrix(getRowCount(), m.getColCount());
      for (int i = 0; i < result.getRowCount(); i++)
      {
        for (int j = 0; j < otherDim; j++)
        {
          double sum = 0.0;
          for (int k = 0; k < linkedDim; k++)
          {
            sum += getCell(i,k) * m.getCell(k,j);
          }
          result.setCell(i,j,sum);
        }
      }
    }
    return result;
  }

  public void setCell(int row, int col, double val)
  {
    values[row][col] = val;
  }

/**
	 * Returns a string with this matrix.
	 * 
	 * @return a string with this matrix.
	 */
	public String toString()
	{
		// Each row prints as "| a b |" followed by a newline.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < values.length; i++)
		{
			buffer.append("| ");
			for (int j = 0; j < values[i].length; j++)
			{
				buffer.append(values[i][j]);
				buffer.append(" ");
			}
			buffer.append("|\n");
		}
		
		return buffer.toString(); 
	}
	
}
