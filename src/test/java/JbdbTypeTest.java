/*
 * Checks that IntegerType has depth 0 and that an ArrayType built with depth 1 reports 1.
 */
import static org.junit.Assert.assertEquals;

import com.garrarix.jbdb.datatypes.JbdbType;
import org.junit.Test;

public class JbdbTypeTest {

    @Test
    public void onlyArraysHaveDepth() {
        assertEquals(0, JbdbType.IntegerType.INSTANCE.getDepth());
        assertEquals(1, new JbdbType.ArrayType(JbdbType.IntegerType.INSTANCE, 1).getDepth());
    }
}
