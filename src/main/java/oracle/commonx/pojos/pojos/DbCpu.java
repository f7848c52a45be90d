/*
 * Immutable, serializable pair of counts read through plain getters, whose product gives a total
 * and whose text form joins the two with an x.
 */
package oracle.commonx.pojos.pojos;

import java.io.Serializable;

/**
 * The CPU figures of a database: its cpu_count and parallel_threads_per_cpu parameters.
 */
public final class DbCpu implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int cpuCount;
    private final int threadsPerCpu;

    public DbCpu(final int cpuCount, final int threadsPerCpu) {
        this.cpuCount = cpuCount;
        this.threadsPerCpu = threadsPerCpu;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public int getThreadsPerCpu() {
        return threadsPerCpu;
    }

    /**
     * @return cpu_count times parallel_threads_per_cpu
     */
    public int getTotalThreads() {
        // The product is worked out on each call and not stored, so 8 and 2 give 16, and a zero in
        // either field gives 0.
        return cpuCount * threadsPerCpu;
    }

    @Override
    public String toString() {
        // Shows the two factors and not their product, so 8 CPUs at 2 threads each print as 8x2.
        return cpuCount + "x" + threadsPerCpu;
    }
}
