package de.bratator.animation;

/**
 * Kubische Spline-Interpolation durch gegebene Stützstellen, wahlweise
 * periodisch. Für jeden Wert innerhalb des Definitionsbereichs liefert die
 * Funktion den Wert des zugehörigen kubischen Polynoms.
 */
public class Spline {

	/**
	 * Koeffizient A
	 */
	protected double[] pa;

	/**
	 * Koeffizient B
	 */
	protected double[] pb;

	/**
	 * Koeffizient C
	 */
	protected double[] pc;

	/**
	 * Koeffizient D
	 */
	protected double[] pd;

	/**
	 * Ort (x) der Stützstellen
	 */
	protected double[] x;

	/**
	 * Anzahl der Stützstellen
	 */
	protected int nSplines;

	/**
	 * true für periodische Spline-Funktion.
	 */
	protected boolean bPeriodisch;

	/**
	 * Konstruktor
	 */
	public Spline() {
	}

	/**
	 * Konstruktor
	 * @param n Anzahl der Stützstellen
	 * @param periodisch true == periodische Funktion
	 */
	public Spline(int n, boolean periodisch) {
		// A negative n is clamped to 0, and periodic mode is kept only for n >= 3.
		Create(n, periodisch);
	}

	/**
	 * Erzeuge die Spline-Funktion.
	 * @param n Anzahl der Stützstellen
	 * @param periodisch true == periodische Funktion
	 */
	public void Create(int n, boolean periodisch) {
		this.nSplines = n;
		if (this.nSplines < 0)
			this.nSplines = 0;
		this.bPeriodisch = periodisch;
		// Periodic mode adds one extra point before and one after the n given points, so every
		// array holds n + 2 entries.
		if ((this.bPeriodisch == true) && (this.nSplines >= 3))
			this.nSplines += 2;
		else
			this.bPeriodisch = false;
		this.pa = new double[this.nSplines];
		this.pb = new double[this.nSplines];
		this.pc = new double[this.nSplines];
		this.pd = new double[this.nSplines];
		this.x = new double[this.nSplines];
	}

	/**
	 * Gebe absolute Werte an.
	 * @param xBase Stützstellen (Abszisse)
	 * @param yBase Stützstellen (Ordinate)
	 */
	public void SetBases(double[] xBase, double[] yBase) {
		// Builds a natural cubic spline by solving a tridiagonal system for the second derivatives
		// m. The x values must be strictly increasing, since h divides. The inputs must hold
		// nSplines values, or n values when periodic.
		double[] h, s, b, d, u, l, w, m;
		double[] yB;
		// ----- Werte definieren
		h = new double[nSplines];
		s = new double[nSplines];
		b = new double[nSplines];
		d = new double[nSplines];
		u = new double[nSplines];
		l = new double[nSplines];
		w = new double[nSplines];
		m = new double[nSplines];
		yB = new double[nSplines];
		int iPos;

		// ----- Verarbeite zusätzliche Werte bei periodischen Splines
		if (this.bPeriodisch) {
			iPos = nSplines - 2;
			// The extra point sits one last interval before the first point. For xBase 0,1,3 this
			// gives x[0] = 0 - 3 + 1 = -2, and y is shifted by the same rule.
			x[0] = xBase[0] - xBase[iPos - 1] + xBase[iPos - 2]; // Vor dem
																	// ersten
																	// Element
																	// einfügen
			yB[0] = yBase[0] - yBase[iPos - 1] + yBase[iPos - 2]; // Vor dem
																	// ersten
																	// Element
																	// einfügen
			for (int i = 0; i < iPos; i++) { // Kopiere
				x[i + 1] = xBase[i];
				yB[i + 1] = yBase[i];
			}
			// The extra point sits one first interval after the last point. For xBase 0,1,3 this
			// gives 3 - 0 + 1 = 4.
			x[nSplines - 1] = xBase[iPos - 1] - xBase[0] + xBase[1]; // Nach dem
																		// letzten
																		// Element
																		// anhängen
			yB[nSplines - 1] = yBase[iPos - 1] - yBase[0] + yBase[1]; // Nach dem
																		// letzten
																		// Element
																		// anhängen
		}
		// ----- Verarbeite Standard-Werte
		else {
			for (int i = 0; i < nSplines; i++) {
				x[i] = xBase[i];
				yB[i] = yBase[i];
			}
		}
		// ----- Initialisiere
		for (int i = 0; i < nSplines; i++) {
			h[i] = 0.0;
			s[i] = 0.0;
			d[i] = 0.0;
			b[i] = 0.0;
			u[i] = 0.0;
			l[i] = 0.0;
			w[i] = 0.0;
			m[i] = 0.0;
			// pa..pd are reused across calls, and the coefficient loop never writes their last
			// entry, so they must be reset here.
			pa[i] = 0.0;
			pb[i] = 0.0;
			pc[i] = 0.0;
			pd[i] = 0.0;
		}
		// ----- Vorbereitende Rechnungen
		for (int i = 0; i < nSplines - 1; i++) {
			// h holds the interval widths and s the slopes between neighbouring points.
			h[i] = x[i + 1] - x[i];
			s[i] = (yB[i + 1] - yB[i]) / h[i];
		}
		for (int i = 1; i < nSplines - 1; i++) {
			// These are the diagonal d and right side b of the system; at both ends they stay 0.
			d[i] = 2.0 * (h[i - 1] + h[i]);
			b[i] = 6.0 * (s[i] - s[i - 1]);
		}
		// Forward elimination: u holds the pivots, l the multipliers and w the reduced right side.
		u[1] = d[1];
		for (int i = 1; i < nSplines - 1; i++) {
			l[i] = h[i] / u[i];
			u[i + 1] = d[i + 1] - l[i] * h[i];
		}
		w[1] = b[1];
		for (int i = 2; i < nSplines - 1; i++)
			w[i] = b[i] - l[i - 1] * w[i - 1];
		// ----- Ergebnis-Rueckwaerts-Iteration
		m[nSplines - 1] = w[nSplines - 1] / u[nSplines - 1];
		// m[0] is never written and w at the last index stays 0, so both end moments come out 0.
		for (int i = nSplines - 2; i > 0; i--)
			m[i] = (w[i] - h[i] * m[i + 1]) / u[i];
		// ----- Parameter bestimmen
		for (int i = 0; i < nSplines - 1; i++) {
			// Segment i is pa*dX^3 + pb*dX^2 + pc*dX + pd with dX = x - x[i]; the last index keeps
			// zero coefficients.
			pa[i] = (m[i + 1] - m[i]) / 6.0 / h[i];
			pb[i] = m[i] / 2.0;
			pc[i] = (yB[i + 1] - yB[i]) / h[i] - h[i] / 6.0
					* (m[i + 1] + 2.0 * m[i]);
			pd[i] = yB[i];
		}
	}

	/**
	 * Liefere einen Wert.
	 * 
	 * @param x x-Wert
	 * @return y-Wert
	 */
	public double GetValue(double x) {
		// Returns 0.0 outside [x[0], x[nSplines-1]]; in periodic mode that range includes the
		// extra points.
		double dX, dVal = 0.0;
		int i = 0;
		// ===== Unzulaessiger Wert
		if ((x < this.x[0]) || (x > this.x[nSplines - 1]))
			return dVal;
		// ===== Suche Intervall
		while ((i < nSplines - 1) && (this.x[i + 1] <= x))
			i++;
		// At the right end the search stops on the last point, which has no segment, so it steps
		// back: for x = {0,1,2} and value 2, i becomes 1 and dX = 1.
		if (x == this.x[nSplines - 1])
			i--;
		// ===== Erzeuge Wert
		dX = x - this.x[i];
		dVal = pa[i] * dX * dX * dX + pb[i] * dX * dX + pc[i] * dX
				+ pd[i];

		return dVal;
	}

}
