package de.bratator.model;

public class Householder {

    /**
     * Solves the linear least-squares problem a * x = b by Householder
     * transformations. The solution is written to the first n entries of b.
     *
     * @return 0 on success, 1 for invalid dimensions, 2 if a column is zero
     */
    public static int householder( int m, int n, double a[][], double b[] ) {

        int i, j, k;
        double alphaInv, y;
        double p[] = new double[n];
        double sa, sum, max1;

        // Needs at least as many rows as columns. Both a and b are overwritten in place.
        if( (m < 1) || (n < 1) || (m < n) )
            return ( 1 );
        for( k = 0; k < n; k++ ) {    //变换系数矩阵A 确定向量Uk 计算ak k+1~m 做列变换 计算bk
            sum = 0.0;
            for( i = k; i < m; i++ ) {
                sum = sum + a[i][k] * a[i][k];
            }
            // A zero column means the rank is too low. a and b are already partly transformed at
            // this point.
            if( sum == 0.0 ) {
                return ( 2 );
            }
            // Giving sa the same sign as a[k][k] avoids cancellation in a[k][k] + sa.
            if( a[k][k] >= 0.0 ) {
                sa = Math.sqrt( sum );
            } else {
                sa = -Math.sqrt( sum );
            }

            // Equals 2 / |u|², where u is the Householder vector now stored in column k.
            alphaInv = 1.0 / (sum + sa * a[k][k]);
            a[k][k] = a[k][k] + sa;
            // a[k][k] now holds part of u, so the diagonal of R is kept in p.
            p[k] = -sa;

            max1 = 0.0;
            for( j = k + 1; j < n; j++ ) {
                sum = 0.0;
                sa = 0.0;
                for( i = k; i < m; i++ ) {
                    y = a[i][j];
                    sum = sum + y * a[i][k];
                    sa = sa + y * y;
                }
                if( sa > max1 ) {
                    max1 = sa;
                }
                sa = sum * alphaInv;
                for( i = k; i < m; i++ ) {
                    a[i][j] = a[i][j] - sa * a[i][k];
                }
            }

            sum = 0.0;
            for( i = k; i < m; i++ ) {

                sum = sum + b[i] * a[i][k];
            }
            sa = sum * alphaInv;
            for( i = k; i < m; i++ ) {
                b[i] = b[i] - sa * a[i][k];
            }
        }

        // Back substitution on the upper triangle. b[n..m-1] keeps the transformed residual.
        for( k = n - 1; k >= 0; k-- )// b[]~b[n]构成上三角矩阵，回带求解
        {
            sum = 0.0;
            for( i = k + 1; i < n; i++ ) {
                sum = sum + a[k][i] * b[i];
            }
            b[k] = (b[k] - sum) / p[k];
        }
        return ( 0 );
    }
}
