package de.melsalor.util;

import de.melsalor.evocolormap.EvoColorMapCircle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MedianFilterUtil {

	/**
	 * Sliding median over a series, centred on each element; the result has the length of the series.
	 * @param window number of elements the median is taken over (clipped at the ends), 1 or less: no filtering
	 * @param series values (Double) or colormap circles, whose copies get the median values
	 * @return the filtered series
	 */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> medianFilter(int window, ArrayList<T> series) {
		ArrayList<Double> values = new ArrayList<Double>();
		for (T item : series)
			values.add(item instanceof EvoColorMapCircle ? ((EvoColorMapCircle) item).value : ((Number) item).doubleValue());

		ArrayList<T> result = new ArrayList<T>();
		for (int i = 0; i < series.size(); i++) {
			int from = Math.max(0, i - window / 2);
			int to = Math.min(series.size(), i - window / 2 + Math.max(window, 1));
			double median = median(values.subList(from, to));
			if (series.get(i) instanceof EvoColorMapCircle) {
				EvoColorMapCircle circle = new EvoColorMapCircle((EvoColorMapCircle) series.get(i));
				circle.value = (float) median;
				result.add((T) circle);
			}
			else
				result.add((T) Double.valueOf(median));
		}
		return result;
	}

	/**
	 * @param window number of the newest values the median is taken over
	 * @return the median of the last {@code window} values, NaN for no values
	 */
	public static double getMedian(int window, ArrayList<Double> values) {
		return median(values.subList(Math.max(0, values.size() - Math.max(window, 1)), values.size()));
	}

	private static double median(List<Double> values) {
		if (values.isEmpty())
			return Double.NaN;
		ArrayList<Double> sorted = new ArrayList<Double>(values);
		Collections.sort(sorted);
		int n = sorted.size();
		return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
	}
}
