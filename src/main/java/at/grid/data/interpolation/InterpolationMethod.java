/*
 * Holds the settings that Interpolation reads directly: the weighting scheme and its order, limits
 * on station count and distance, elevation normalisation with its lapse rate, and a value range
 * for clamping. reset restores defaults with no method defined, so a scheme setter must be called
 * before weights can be computed. setInterpolationMethod copies every field from another instance.
 */
package at.grid.data.interpolation;

public class InterpolationMethod
{
   /**
    * Values of methodCode; Interpolation.getWeighting dispatches on them and rejects any other
    * code.
    */
   public final static int NOT_DEFINED = 0;

   public final static int AVERAGE = 4;

   public final static int INVERSE_DISTANCE = 2;

   public final static int NEAREST_NEIGHBOUR = 3;

   /**
    * Interpolation treats 0 as no cap.
    */
   protected int maxNoOfStations;

   /**
    * NaN sets no limit, because comparisons with NaN are false.
    */
   protected double maxDistance;

   protected int methodCode;

   /**
    * Exponent of distance in inverse-distance weights.
    */
   protected int order;

   protected double weight3D;

   protected double standardLapseRate;

   protected boolean normaliseElevation;

   /**
    * A squared correlation below this blends the fitted lapse rate toward the standard one; above
    * 1 the standard rate is always used.
    */
   protected double lapseThreshold;

   /**
    * True adds rate times height difference; false multiplies by a compounded rate.
    */
   protected boolean normaliseAbsolute;

   /**
    * Number of elevation units over which standardLapseRate applies.
    */
   protected double lapseElevationUnit;

   protected double spareValue;

   /**
    * Either bound left NaN is not applied.
    */
   protected double minValue, maxValue;

   public InterpolationMethod()
   {
      reset(0);
   }

   private void setMethod(int method_, int order_, double weight3D_)
   {
      methodCode = method_;
      order = order_;
      weight3D = weight3D_;
   }

   /**
    * The minimum is checked first; a NaN value passes through unchanged because both comparisons
    * are false.
    */
   public double checkMinMax(double value_)
   {
      if (!Double.isNaN(minValue) && (value_ < minValue))
         return minValue;
      else if (!Double.isNaN(maxValue) && (value_ > maxValue))
         return maxValue;
      else
         return value_;
   }

   public double getLapseElevationUnit()
   {
      return lapseElevationUnit;
   }

   public double getLapseThreshold()
   {
      return lapseThreshold;
   }

   public double getMaxDistance()
   {
      return maxDistance;
   }

   public int getMaxNoOfStations()
   {
      return maxNoOfStations;
   }

   public double getMaxValue()
   {
      return maxValue;
   }

   public double getMinValue()
   {
      return minValue;
   }

   public int getOrder()
   {
      return order;
   }

   public double getStandardLapseRate()
   {
      return standardLapseRate;
   }

   public double getWeight3D()
   {
      return weight3D;
   }

   public boolean isUseFixedLapseRate()
   {
      return lapseThreshold > 1.0;
   }

   /**
    * Defaults: no method, order 1, no normalisation, no distance or value limits, and a station
    * cap of the given count.
    */
   public void reset(int noOfStations_)
   {
      spareValue = 0.0;
      normaliseElevation = false;
      maxNoOfStations = noOfStations_;
      maxDistance = Double.NaN;
      methodCode = NOT_DEFINED;
      order = 1;
      weight3D = 0.0;
      standardLapseRate = 0.0;
      lapseThreshold = 0.0;
      minValue = Double.NaN;
      maxValue = Double.NaN;
      normaliseAbsolute = false;
      lapseElevationUnit = 1.0;
   }

   public void setInterpolationMethod(InterpolationMethod method_)
   {
      spareValue = method_.spareValue;
      normaliseElevation = method_.normaliseElevation;
      maxNoOfStations = method_.maxNoOfStations;
      maxDistance = method_.maxDistance;
      methodCode = method_.methodCode;
      order = method_.order;
      weight3D = method_.weight3D;
      standardLapseRate = method_.standardLapseRate;
      lapseThreshold = method_.lapseThreshold;
      normaliseAbsolute = method_.normaliseAbsolute;
      lapseElevationUnit = method_.lapseElevationUnit;
      minValue = method_.minValue;
      maxValue = method_.maxValue;
   }

   public void setLapseElevationUnit(double lapseElevationUnit_)
   {
      lapseElevationUnit = lapseElevationUnit_;
   }

   public void setLapseThreshold(double lapseThreshold_)
   {
      lapseThreshold = lapseThreshold_;
   }

   public void setMaxDistance(double maxDistance_)
   {
      maxDistance = maxDistance_;
   }

   public void setMaxNoOfStations(int maxNoOfStations_)
   {
      maxNoOfStations = maxNoOfStations_;
   }

   public void setMaxValue(double maxValue_)
   {
      maxValue = maxValue_;
   }

   public void setMethodAverage()
   {
      setMethod(AVERAGE, 0, 0.0);
   }

   public void setMethodInverseDistance(int order_, double weight3D_)
   {
      setMethod(INVERSE_DISTANCE, order_, weight3D_);
   }

   /**
    * The cap of 1 means only the nearest station with data is selected; setSource can lower the
    * cap further.
    */
   public void setMethodNearestNeighbour(double weight3D_)
   {
      setMaxNoOfStations(1);
      setMethod(NEAREST_NEIGHBOUR, 0, weight3D_);
   }

   public void setMinValue(double minValue_)
   {
      minValue = minValue_;
   }

   /**
    * Leaves normaliseAbsolute unchanged.
    */
   public void setNormaliseElevation(boolean normalise_, double standardLapseRate_,
         double lapseThreshold_)
   {
      normaliseElevation = normalise_;
      standardLapseRate = standardLapseRate_;
      lapseThreshold = lapseThreshold_;
   }

   public void setNormaliseElevation(boolean normalise_, boolean absolute_)
   {
      normaliseElevation = normalise_;
      normaliseAbsolute = absolute_;

      // Relative mode forces threshold 2.0, so the standard rate is always used instead of a
      // regression slope.
      if (!normaliseAbsolute)
         setLapseThreshold(2.0);

      // A unit of 0 would divide by zero in the lapse-rate fallback, so it is replaced by 1.
      if (normaliseElevation && (lapseElevationUnit == 0.0))
         lapseElevationUnit = 1.0;
   }

   public void setOrder(int order_)
   {
      order = order_;
   }

   public void setStandardLapse(double lapseRate_, double elevationUnit_,
         boolean absolute_)
   {
      standardLapseRate = lapseRate_;
      lapseElevationUnit = elevationUnit_;

      // A nonzero rate turns normalisation on; a zero rate leaves the current setting unchanged.
      if (lapseRate_ != 0.0)
         normaliseElevation = true;

      normaliseAbsolute = absolute_;
   }

   public void setStandardLapseRate(double standardLapseRate_)
   {
      standardLapseRate = standardLapseRate_;
   }

   public void setValueRange(double minValue_, double maxValue_)
   {
      minValue = minValue_;
      maxValue = maxValue_;
   }

   public void setWeight3D(double weight3D_)
   {
      weight3D = weight3D_;
   }

   @Override
   public String toString()
   {
      // Builds a multi-line summary with one labelled setting per line.
      return new StringBuffer()
            .append("Method          : ")
            .append(
                  methodCode == AVERAGE ? "Average" : methodCode == NEAREST_NEIGHBOUR ? "Nearest neighbour"
                        : methodCode == INVERSE_DISTANCE ? "Inverse distance"
                              : "not defined").append("\nOrder           : " + order)
            .append("\nNormalise       : ")
            .append(
                  !normaliseElevation ? "no" : normaliseAbsolute ? "absolute"
                        : "relative").append("\nLapse elev. unit: " + lapseElevationUnit)
            .append("\nLapse threshold : " + lapseThreshold).append(
                  "\nStandard lapse  : " + standardLapseRate).append(
                  "\nWeighting 3D    : " + weight3D).append(
                  "\nMax station no  : " + maxNoOfStations).append(
                  "\nMax distance    : " + maxDistance).append(
                  "\nMin value       : " + minValue).append(
                  "\nMax value       : " + maxValue).toString();
   }
}
