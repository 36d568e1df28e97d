/**
 * Fixed-point arithmetic with 10 fractional bits, where 1024 stands for 1.0. multiply widens both
 * operands to long and shifts the product right by 10, and divide shifts the dividend left by 10
 * before dividing. divide returns 0 when the divisor is 0.
 */
public final class FixedMath {

    private static final short cosinetable[] = {1024, 1023, 1023, 1022, 1021, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1001, 997, 993, 989, 984, 979, 973, 968, 962, 955, 949, 942, 935, 928, 920, 912,
        904, 895, 886, 877, 868, 858, 848, 838, 828, 817, 806, 795, 784, 772, 760, 748, 736, 724, 711, 698, 685, 671, 658, 644, 630, 616,
        601, 587, 572, 557, 542, 527, 511, 496, 480, 464, 448, 432, 416, 400, 383, 366,
        350, 333, 316, 299, 282, 265, 247, 230, 212, 195, 177, 160, 142, 124, 107, 89, 71, 53, 35, 17, 0};

    public static final int multiply(int a, int b) {
        return (int) ((long) a * (long) b >> 10);
    }

    public static final int divide(int a, int b) {
        if (b != 0) {
            return (int) (((long) a << 10) / b);
        }
        return 0;
    }
}
