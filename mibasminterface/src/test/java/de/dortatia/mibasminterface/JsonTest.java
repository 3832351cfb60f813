/*
 * Checks JSON round trips of the shared interface types. One test parses the stub house
 * description, checks a few known values, then saves, parses again and compares by value. The
 * other builds a SmartMetersValues tree by hand, turns it into a string and back, and checks that
 * the error text and one dated value survive.
 */
package de.dortatia.mibasminterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void houseDescriptionIsWrittenAndReadBackByValue() throws Exception {
        HouseDescription house;
        // The path is relative to the working directory, so the test must run from the module
        // folder for ../stubs to resolve.
        try (FileInputStream in = new FileInputStream("../stubs/housedescription.json")) {
            house = HouseDescription.parse(in);
        }
        ContractDescription contract = house.getContractDescriptions().get(0);
        assertEquals(LocalDate.of(2020, 1, 1), contract.getStart());
        assertNull(contract.getEnd());
        assertEquals("heat1", contract.getComputations().get("heat-energy").getFormula());
        assertEquals("meter-1.energy", house.getMeterDescriptions().get("heat1").getHardwareId());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        house.save(out);
        HouseDescription copy = HouseDescription.parse(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(house, copy);
        // Changing one nested unit must break equality, which shows that equals reaches into the
        // meter map instead of stopping at identity.
        copy.getMeterDescriptions().get("heat1").setUnit("MWh");
        assertNotEquals(house, copy);
    }

    @Test
    void smartMetersValuesAreWrittenAndParsed() throws Exception {
        SmartMeterValue value = new SmartMeterValue();
        value.setDate(LocalDate.of(2026, 12, 1));
        value.setValue(1234);
        SmartMeterValues meter = new SmartMeterValues();
        meter.setId("heat1");
        meter.getValues().add(value);
        SmartMetersValues values = new SmartMetersValues();
        values.getMeterValuesList().add(meter);
        values.setError("Operation mode ist MAIL_TO_ADMIN");

        SmartMetersValues parsed = SmartMetersValues.parse(values.toJsonString());
        assertEquals("Operation mode ist MAIL_TO_ADMIN", parsed.getError());
        SmartMeterValue parsedValue = parsed.getMeterValuesList().get(0).getValues().get(0);
        assertEquals(LocalDate.of(2026, 12, 1), parsedValue.getDate());
        // The int 1234 widens to double here, so the exact double overload of assertEquals is
        // used.
        assertEquals(1234, parsedValue.getValue());
    }
}
