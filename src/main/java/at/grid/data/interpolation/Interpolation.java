/*
 * Estimates a value at a target point as a weighted mean of values at fixed source points. For
 * each estimate it selects the stations that have data, nearest first, limited by the method's
 * station count and maximum distance, and then builds equal, inverse-distance or nearest-neighbour
 * weights according to the method code. interpolate corrects each source value for the elevation
 * difference to the target, using a lapse rate that is either fitted by regression or taken from
 * the method. It then divides by the weight sum and clamps the result to the method's value range.
 * Weights can be computed once per target or grid cell and reused for many data sets. The lapse
 * rate of the latest estimate is kept in a field shared by the synchronized methods.
 */
package at.grid.data.interpolation;

import at.grid.data.Coordinates3D;
import at.grid.data.grid.DataGridFloat;

import java.util.Arrays;

public class Interpolation
{
   /**
    * Lapse rate used by the most recent interpolate call, per elevation unit; getLapseRate()
    * returns it narrowed to float.
    */
   private double lapseRate;

   /**
    * Source positions; every data and weight array is indexed the same way and must have this
    * length.
    */
   private Coordinates3D[] sourceLocation;

   /**
    * Settings owned by this instance; setMethod copies values into it rather than replacing it, so
    * the object returned by getMethod stays in use.
    */
   private InterpolationMethod method;

   /**
    * With no sources, every weighting call throws until setSource is called.
    */
   public Interpolation()
   {
      sourceLocation = new Coordinates3D[0];

      method = new InterpolationMethod();

      initialise();
   }

   /**
    * Builds a new Coordinates3D from each entry, so the caller's array is not kept; initialise
    * then sets maxNoOfStations to the source count.
    */
   public Interpolation(Coordinates3D[] sourceLocation_)
   {
      sourceLocation = new Coordinates3D[sourceLocation_.length];

      for (int i = 0; i < sourceLocation_.length; i++)
         sourceLocation[i] = new Coordinates3D(sourceLocation_[i]);

      method = new InterpolationMethod();

      initialise();
   }

   /**
    * Fits value against elevation over the stations that have positive weight and data, and
    * returns the slope. It falls back to the standard rate when there is too little spread, or
    * when the threshold above 1 asks for a fixed rate. Returns 0 when normalisation is off, so
    * interpolate then applies no correction.
    */
   private double getLapseRate(float[] sourceData_, double[] weighting_,
         double lapseThreshold_)
   {
      double result;

      if (!method.normaliseElevation)
         return 0.0;

      double n = 0.0, sumze = 0.0, sumz = 0.0, sumz2 = 0.0, sume2 = 0.0, sume = 0.0, sumze2 = 0.0, sigmae2 = 0.0, sigmae = 0.0, rze2 = 0.0, a = 0.0;

      // linear regression of the source values against elevation
      for (int i = 0; i < sourceData_.length; i++)
      {
         if ((weighting_[i] > 0.0) && (!Double.isNaN(sourceData_[i])))
         {
            sumz += sourceLocation[i].z;
            sumz2 += sourceLocation[i].z * sourceLocation[i].z;
            sume2 += (sourceData_[i] * sourceData_[i]);
            sume += sourceData_[i];
            sumze += (sourceLocation[i].z * sourceData_[i]);
            n++;
         }
      }

      // n times the summed squared elevation deviations; zero when all elevations are equal.
      sigmae = n * sumz2 - sumz * sumz;
      sigmae2 = (n * sume2 - sume * sume) * sigmae;

      // Fallback cases: flat values or elevations, two or fewer stations, or a threshold above 1,
      // which isUseFixedLapseRate treats as a fixed rate.
      if ((sigmae2 <= 0.0) || (sigmae == 0) || (n <= 2) || lapseThreshold_ > 1.0)
      {
         // Absolute mode spreads the standard rate linearly, for example -6.5 per unit 1000 gives
         // -0.0065. Relative mode compounds it per unit, so 0.1 per 100 gives 1.1^0.01 - 1.
         if (method.normaliseAbsolute)
            result = method.standardLapseRate / method.lapseElevationUnit;
         else
            result = Math.pow(method.standardLapseRate + 1.0,
                  1.0 / method.lapseElevationUnit) - 1.0;
      }
      else
      {
         // Worked example: (z,e) = (0,0), (100,1), (200,2) gives sigmae 60000 and sumze2 600, so
         // the slope is 0.01. Here rze2 is the correlation and a is its square.
         sumze2 = n * sumze - sumz * sume;
         sigmae2 = Math.sqrt(sigmae2);
         rze2 = sumze2 / sigmae2;
         a = rze2 * rze2;
         result = sumze2 / sigmae;

         // blend with the standard lapse rate when the correlation is weak
         if (a < lapseThreshold_)
            result = a / lapseThreshold_ * result
                  + (lapseThreshold_ - a) / lapseThreshold_
                  * (method.normaliseAbsolute ? method.standardLapseRate / method.lapseElevationUnit
                        : Math.pow(method.standardLapseRate + 1.0,
                              1.0 / method.lapseElevationUnit) - 1.0);
      }

      return result;
   }

   /**
    * Returns indices, in source order, of the nearest stations with data that lie within
    * maxDistance, capped at maxNoOfStations. For example, distances 5, 2, NaN, 8 with a cap of 2
    * give the limit 5 and the result [0, 1].
    */
   private int[] getRelevantStations(Coordinates3D targetLocation_,
         float[] sourceData_)
   {
      int n = sourceLocation.length;
      double[] xsorted = new double[n];

      for (int i = 0; i < n; i++)
         if (Double.isNaN(sourceData_[i]))
            xsorted[i] = Double.NaN;
         else
            xsorted[i] = targetLocation_.distance(sourceLocation[i],
                  method.weight3D);

      // Arrays.sort puts NaN after every number, so the counting loop stops at the first station
      // without data.
      Arrays.sort(xsorted);

      int temp = 0;
      // A cap of 0 means no cap.
      int maxStations = method.maxNoOfStations == 0 ? xsorted.length
            : method.maxNoOfStations;

      double distanceLimit = Double.NaN;

      // A NaN maxDistance never compares greater, so it sets no distance limit.
      for (int i = 0; (i < xsorted.length) && !Double.isNaN(xsorted[i])
            && !(xsorted[i] > method.maxDistance)
            && ((temp < maxStations)); i++)
         temp++;

      // The k-th smallest distance becomes the limit; with no stations it stays NaN and the second
      // pass selects nothing.
      if (temp > 0)
         distanceLimit = xsorted[temp - 1];

      int[] result = new int[temp];
      temp = 0;

      // Stations tied at the limit are taken in index order until the result is full.
      for (int i = 0; i < n; i++)
         if (targetLocation_.distance(sourceLocation[i], method.weight3D) <= distanceLimit
               && !Double.isNaN(sourceData_[i]) && temp < result.length)
         {
            result[temp] = i;
            temp++;
         }

      return result;
   }

   /**
    * Resets the method with the current source count, so the station cap defaults to all stations.
    */
   private void initialise()
   {
      lapseRate = 0.0;
      method.reset(sourceLocation.length);
   }

   /**
    * Each selected station gets 1/k; other stations get 0. An empty selection gives all zeros, and
    * interpolate then returns NaN.
    */
   private double[] weightingAverage(Coordinates3D targetLocation_,
         int[] selectedStation_)
   {
      double[] result = new double[sourceLocation.length];

      for (int i = 0; i < selectedStation_.length; i++)
         result[selectedStation_[i]] = 1.0 / selectedStation_.length;

      return result;
   }

   /**
    * Weight is 1/d^order and left unnormalised; interpolate divides by the sum. For example,
    * distances 1 and 2 with order 2 give 1 and 0.25, which is 0.8 and 0.2 after division.
    */
   private double[] weightingIDW(Coordinates3D targetLocation_,
         int[] selectedStation_)
   {
      double x;
      double[] result = new double[sourceLocation.length];

      for (int i = 0; i < selectedStation_.length; i++)
      {
         x = targetLocation_.distance(sourceLocation[selectedStation_[i]],
               method.weight3D);

         // A station at the target gets the only weight: earlier weights are cleared, and the
         // break leaves later ones at 0.
         if (x > 0)
            result[selectedStation_[i]] = 1.0 / Math.pow(x, method.order);
         else
         {
            for (int j = 0; j < i; j++)
               result[selectedStation_[j]] = 0.0;

            result[selectedStation_[i]] = 1.0;
            break;
         }
      }

      return result;
   }

   /**
    * The nearest selected station gets the full weight. An empty selection gives all zeros.
    */
   private double[] weightingNearestNeighbour(Coordinates3D targetLocation_,
         int[] selectedStation_)
   {
      double[] result = new double[sourceLocation.length];
      int nearest = -1;
      double x, minDistance = Double.POSITIVE_INFINITY;

      for (int i = 0; i < selectedStation_.length; i++)
      {
         x = targetLocation_.distance(sourceLocation[selectedStation_[i]],
               method.weight3D);

         // The strict comparison keeps the first station in selection order when distances tie.
         if ((nearest < 0) || (x < minDistance))
         {
            nearest = selectedStation_[i];
            minDistance = x;
         }
      }

      if (nearest >= 0)
         result[nearest] = 1.0;

      return result;
   }

   public float getLapseRate()
   {
      return (float)lapseRate;
   }

   public InterpolationMethod getMethod()
   {
      return method;
   }

   /**
    * Passes all-zero data, so no station is excluded for missing values.
    */
   public double[] getWeighting(Coordinates3D targetLocation_)
         throws InterpolationException
   {
      if (sourceLocation.length == 0)
         throw new InterpolationException("No source data defined");

      return getWeighting(targetLocation_,
            new float[sourceLocation.length]);
   }

   public synchronized double[] getWeighting(Coordinates3D targetLocation_,
         float[] sourceData_) throws InterpolationException
   {
      if (sourceLocation.length == 0)
         throw new InterpolationException("No source data defined");

      // The result is indexed by source station, not by position in this selection.
      int[] relevantStations = getRelevantStations(targetLocation_, sourceData_);

      switch (method.methodCode)
      {
      case InterpolationMethod.NOT_DEFINED:
         throw new InterpolationException("No interpolation method defined");

      case InterpolationMethod.AVERAGE:
         return weightingAverage(targetLocation_, relevantStations);

      case InterpolationMethod.INVERSE_DISTANCE:
         return weightingIDW(targetLocation_, relevantStations);

      case InterpolationMethod.NEAREST_NEIGHBOUR:
         return weightingNearestNeighbour(targetLocation_, relevantStations);

      default:
         throw new InterpolationException("Illegal interpolation method");
      }
   }

   /**
    * Returns one grid per source station holding that station's weight at each cell, for reuse
    * with the weighting-grid interpolateGrid. Cell values of the target grid serve as elevation.
    * Stations that later have NaN data are skipped by interpolate, and the remaining weights are
    * renormalised.
    */
   public DataGridFloat[] getWeightingGrid(DataGridFloat targetGrid_)
         throws InterpolationException
   {
      int sourceDataLength = sourceLocation.length;

      DataGridFloat[] weightingGrid = new DataGridFloat[sourceDataLength];

      for (int j = 0; j < sourceDataLength; j++)
         weightingGrid[j] = new DataGridFloat(targetGrid_, 0.0);

      double[] weighting;

      for (int i = 0; i < targetGrid_.getLength(); i++)
      {
         weighting = getWeighting(new Coordinates3D(targetGrid_.getGeometry()
               .getCoordinates(i), targetGrid_.getValue(i)));

         for (int j = 0; j < sourceDataLength; j++)
            weightingGrid[j].setValue(i, weighting[j]);
      }

      return weightingGrid;
   }

   /**
    * Computes fresh weights from this data set, so stations with NaN values are left out of the
    * selection.
    */
   public double interpolate(float[] sourceData_, Coordinates3D targetLocation_)
         throws InterpolationException
   {
      if (sourceData_.length != sourceLocation.length)
         throw new InterpolationException(
               "Array mismatch between source data and number of source locations");

      if (targetLocation_ == null)
         throw new InterpolationException("Target is null");

      return interpolate(sourceData_, getWeighting(targetLocation_, sourceData_),
            targetLocation_);
   }

   public double interpolate(float[] sourceData_, double[] preComputedWeighting_,
         Coordinates3D targetLocation_) throws InterpolationException
   {
      synchronized (this)
      {
         double value, weightSum;

         if ((sourceData_.length != sourceLocation.length)
               || (preComputedWeighting_.length != sourceLocation.length))
            throw new InterpolationException(
                  "Array mismatch between source data and number of source locations");

         weightSum = 0.0;
         value = 0.0;
         // The fit uses the passed weights, so the same stations drive both the lapse rate and the
         // mean; the result is stored for getLapseRate().
         lapseRate = getLapseRate(sourceData_, preComputedWeighting_, method.getLapseThreshold());

         for (int i = 0; i < sourceData_.length; i++)
            if (!Double.isNaN(sourceData_[i]))
            {
               weightSum += preComputedWeighting_[i];

               // Absolute shifts a value by rate times height difference: a value of 10 at z 200
               // with rate -0.0065 becomes 3.5 at z 1200. Relative multiplies it by (1 + rate)^dz.
               if (method.normaliseAbsolute)
                  value += (preComputedWeighting_[i] * (sourceData_[i] + lapseRate
                        * (targetLocation_.z - sourceLocation[i].z)));
               else
                  value += (preComputedWeighting_[i] * (sourceData_[i] * Math
                        .pow(lapseRate + 1.0,
                              (targetLocation_.z - sourceLocation[i].z))));
            }

         // No station with weight and data leaves the target undefined.
         if (weightSum == 0.0)
            return Double.NaN;

         return method.checkMinMax(value / weightSum);
      }
   }

   /**
    * Fills a new grid cell by cell, taking each cell's elevation from the target grid's value.
    */
   public synchronized DataGridFloat interpolateGrid(float[] sourceData_,
         DataGridFloat targetGrid_) throws InterpolationException
   {
      DataGridFloat estimate = new DataGridFloat(targetGrid_, 0.0);

      for (int i = 0; i < targetGrid_.getLength(); i++)
         estimate.setValue(i, interpolate(sourceData_, new Coordinates3D(targetGrid_
               .getGeometry().getCoordinates(i), targetGrid_.getValue(i))));

      return estimate;
   }

   public DataGridFloat interpolateGrid(float[] sourceData_,
         DataGridFloat[] weightingGrid_, DataGridFloat targetGrid_)
         throws InterpolationException
   {
      DataGridFloat estimate = new DataGridFloat(targetGrid_);
      // Reused for every cell; its length must equal the source count, or interpolate throws.
      double[] weighting = new double[weightingGrid_.length];

      for (int i = 0; i < targetGrid_.getLength(); i++)
      {
         for (int j = 0; j < weightingGrid_.length; j++)
            weighting[j] = weightingGrid_[j].getValue(i);

         estimate.setValue(i, interpolate(sourceData_, weighting, new Coordinates3D(
               targetGrid_.getGeometry().getCoordinates(i), targetGrid_.getValue(i))));
      }

      return estimate;
   }

   /**
    * Writes into a caller-supplied grid, which must share the target's geometry.
    */
   public synchronized void interpolateGrid(float[] sourceData_,
         DataGridFloat targetGrid_, DataGridFloat estimatedGrid_)
         throws InterpolationException
   {
      if (!targetGrid_.getGeometry().equals(estimatedGrid_.getGeometry()))
         throw new IllegalArgumentException("Geometry mismatch");

      for (int i = 0; i < targetGrid_.getLength(); i++)
         estimatedGrid_.setValue(i, interpolate(sourceData_, new Coordinates3D(
               targetGrid_.getGeometry().getCoordinates(i), targetGrid_.getValue(i))));
   }

   public double[] interpolateMany(float[] sourceData_, Coordinates3D[] targetLocation_)
         throws InterpolationException
   {
      double[] result = new double[targetLocation_.length];

      for (int i = 0; i < targetLocation_.length; i++)
         result[i] = interpolate(sourceData_, targetLocation_[i]);

      return result;
   }

   /**
    * Row i of the weights belongs to target i.
    */
   public double[] interpolateMany(float[] sourceData_,
         double[][] preComputedWeighting_, Coordinates3D[] targetLocation_)
         throws InterpolationException
   {
      double[] result = new double[targetLocation_.length];

      for (int i = 0; i < targetLocation_.length; i++)
         result[i] = interpolate(sourceData_, preComputedWeighting_[i], targetLocation_[i]);

      return result;
   }

   /**
    * Also resets the method, with station count 0, which means no cap.
    */
   public void reset()
   {
      sourceLocation = new Coordinates3D[0];

      initialise();
   }

   /**
    * Clears only the sources; method settings are kept.
    */
   public void resetData()
   {
      sourceLocation = new Coordinates3D[0];
   }

   /**
    * Copies the fields, so later changes to the argument have no effect here.
    */
   public void setMethod(InterpolationMethod method_)
   {
      method.setInterpolationMethod(method_);
   }

   public void setSource(Coordinates3D[] sourceLocation_)
   {
      sourceLocation = new Coordinates3D[sourceLocation_.length];

      for (int i = 0; i < sourceLocation_.length; i++)
         sourceLocation[i] = new Coordinates3D(sourceLocation_[i]);

      // Keeps the station cap within the new source count.
      if (method.maxNoOfStations > sourceLocation.length)
         method.maxNoOfStations = sourceLocation.length;
   }
}
