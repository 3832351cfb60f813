/*
 * Declares what the server model offers its callers: status lists for the server, meters, LoRa
 * devices and their sub-devices, sensors and alarms; LoRa device messages looked up by device name
 * and event; sample series per sensor; current meter values; and one update that takes a house
 * description.
 */
package de.dortatia.mibasmserver.model;

import de.dortatia.mibasminterface.HouseDescription;
import de.dortatia.mibasminterface.SmartMetersValues;
import de.dortatia.mibasmserver.devices.MeterSample;

import java.time.LocalDate;
import java.util.List;

public interface MibaSmServerModel {

    ServerStatus getServerStatus();

    List<MeterStatus> getMeterStatusList(LocalDate startDate);

    SmartMetersValues getSmartMetersValues();

    List<LoraDeviceStatus> getLoraDeviceStatusList();

    List<LoraSubDeviceStatus> getLoraSubDeviceStatusList(String deviceName);

    List<DeviceMessage> getLoraDeviceMessages(String deviceName, String event);

    List<SensorStatus> getSensorStatusList();

    List<MeterSample> getSensorValues(String sensorName);

    List<AlarmStatus> getAlarmStatusList();

    List<AlarmStatus> getRaisedAlarmStatusList();

    void updateHouseDescription(HouseDescription houseDescription);
}
