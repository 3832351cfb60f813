/*
 * Describes a house as a mutable bean: its name and addresses, its meters keyed by meter id and a
 * list of tenant contracts. save and parse turn the whole tree into JSON and back through the
 * mapper held by SmartMetersValues, so a parsed copy of saved output equals the original by value,
 * as JsonTest checks.
 */
package de.dortatia.mibasminterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Description of a house: its meters keyed by meter id and its tenant contracts.
 */
public class HouseDescription {
    private String name;
    private String address;
    private String city;
    private String sendersAddress;
    /**
     * Insertion order is kept, so meters iterate in the order they were added or read. The map
     * starts empty and the setter refuses null, so it is never null.
     */
    private Map<String, MeterDescription> meterDescriptions = new LinkedHashMap<>();
    private List<ContractDescription> contractDescriptions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSendersAddress() {
        return sendersAddress;
    }

    public void setSendersAddress(String sendersAddress) {
        this.sendersAddress = sendersAddress;
    }

    public Map<String, MeterDescription> getMeterDescriptions() {
        return meterDescriptions;
    }

    public void setMeterDescriptions(Map<String, MeterDescription> meterDescriptions) {
        this.meterDescriptions = Objects.requireNonNull(meterDescriptions);
    }

    public List<ContractDescription> getContractDescriptions() {
        return contractDescriptions;
    }

    public void setContractDescriptions(List<ContractDescription> contractDescriptions) {
        this.contractDescriptions = Objects.requireNonNull(contractDescriptions);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HouseDescription that = (HouseDescription) o;
        // The collections are compared with their own equals because they are never null. Map
        // equality ignores key order, but list equality needs the contracts in the same order.
        return Objects.equals(name, that.name) && Objects.equals(address, that.address)
                && Objects.equals(city, that.city) && Objects.equals(sendersAddress, that.sendersAddress)
                && meterDescriptions.equals(that.meterDescriptions)
                && contractDescriptions.equals(that.contractDescriptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address, city, sendersAddress, meterDescriptions, contractDescriptions);
    }

    /*
     * JSON helpers, with the mapper of SmartMetersValues
     */

    public void save(OutputStream outputStream) throws IOException {
        // Writes the whole house, nested meters and contracts included, as indented JSON; JsonTest
        // reads these bytes back with parse and expects an equal object.
        SmartMetersValues.objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(outputStream, this);
    }

    public static HouseDescription parse(InputStream inputStream) throws IOException {
        return SmartMetersValues.objectMapper.readValue(inputStream, HouseDescription.class);
    }
}
