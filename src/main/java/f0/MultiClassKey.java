package f0;

import com.bumptech.glide.util.Util;

/**
 * Mutable key so one instance can be refilled via set() for lookups. Mutating a key already stored
 * in a hash map breaks its lookup. first and second must be non-null; third may be null.
 */
public class MultiClassKey {
    private Class<?> first;
    private Class<?> second;
    private Class<?> third;

    public MultiClassKey() {
    }

    public void set(Class<?> first, Class<?> second, Class<?> third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && this.getClass() == o.getClass()) {
            MultiClassKey other = (MultiClassKey) o;
            if (this.first.equals(other.first)) {
                if (!this.second.equals(other.second)) {
                    return false;
                }
                return Util.bothNullOrEqual(this.third, other.third);
            }
            return false;
        }
        return false;
    }


    @Override
    public int hashCode() {
        int firstHash = this.first.hashCode();
        int secondHash = this.second.hashCode();
        Class<?> clazz = this.third;
        int thirdHash = clazz != null ? clazz.hashCode() : 0;

        // Standard 31-multiplier mix; a null third contributes 0. For example, hashes 1, 2 and 0
        // give (1*31+2)*31+0 = 1023.
        return (firstHash * 31 + secondHash) * 31 + thirdHash;
    }


    @Override
    public String toString() {
        return "MultiClassKey{" + "first=" + this.first + ", second=" + this.second + '}';
    }

    public MultiClassKey(Class<?> first, Class<?> second, Class<?> third) {
        set(first, second, third);
    }
}
