// Stand-in for the platform's designer decimal field (quantities, prices, amounts, rates).
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {
}
