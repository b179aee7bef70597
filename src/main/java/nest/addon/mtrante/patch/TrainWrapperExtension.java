/*
 * Client-only set of train operations keyed by a long id. The methods cover setting values,
 * sending typed requests to the server and reading back the server's responses.
 */
package nest.addon.mtrante.patch;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface TrainWrapperExtension {
     void setSpeed(long id, float speed);
     void setRailSpeed(long id, float speed);
     void setAcceleration(long id, float accel);
     void setManualNotch(long id, int notch);
     void setDoorState(long id, boolean doorState);
     void getBlockDistance(long id);
     void sendRequestToServer(long id, String requestType);
     /**
      * The long and String body overloads line up with the "Long" and "String" body types that the
      * server receiver decodes.
      */
     void sendRequestToServer(long id, String requestType, long body);
     void sendRequestToServer(long id, String requestType, String body);
     /**
      * Returns Object because the responses differ in type per request, such as integers and maps.
      */
     Object getServerResponse(long id, String requestType);
     void runServerScript(long id, String script);
     void setLinkingMode(long id, long linkingMode);
     Long getLinkingMode(long id);
     void Unlinking(long id);
     Integer getKeyEvent(long id);
}
