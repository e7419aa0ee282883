/*
 * Applies a monitor/unmonitor request and an optional model choice to one component's global
 * target record, and does all of the work in the constructor. It opens a management database
 * connection, then finds or creates the target for the component type and container. It compares
 * the requested state with the stored one and rejects redundant requests or model changes made
 * without force. Finally it writes through `update()`. Afterwards, callers read `isUpdated` and
 * `getCurrentModel`.
 */
package oracle.cha.client;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.config.CHAConfigFactory;
import oracle.cha.config.CHAConstants;
import oracle.cha.config.CHAHandleConfig;
import oracle.cha.impl.config.CHAGlobalTargetRW;
import oracle.cha.impl.config.CHAModelRW;
import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.util.CHAUtil;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * Used to save model and target-related changes. This is also responsible to validate model names
 * at the input and making sure that target is not already monitored under a different model
 */
class SaveConfig {
    private static final Logger logger = Logger.getLogger(SaveConfig.class.getName());

    private static final MessageBundle s_msgBndl = CHACTLDriver.s_msgBndl;

    private boolean updated;

    private String currentModel;

    /**
     * A null `monitor` leaves the monitoring flag unchanged, and a null `modelName` keeps the
     * stored model, so only non-null arguments are written.
     */
    public SaveConfig(Boolean monitor, String modelName, boolean force, String compType, String containerName)
            throws FrameworkException {
        Connection conn = null;

        this.updated = false;

        try {
            conn = Action.getMGMTDBConnection();
            CHAHandleConfig cfg = CHAConfigFactory.getInstance().handleConfig(conn);

            CHAGlobalTargetRW globalTarget = cfg.getGlobalTarget(compType, containerName);
            // A missing target can only be unmonitored in error; for any other request the record
            // is created here and then configured below like an existing one.
            if (globalTarget == null) {
                if (Boolean.FALSE.equals(monitor)) {  /* comp already unmonitored */
                    throw new FrameworkException(
                            MessageBundle.getMessage(CLSCHMsgID.CHA_ALREADY_UNMONITORED_4, true,
                                    new Object[] {containerName }));
                }
                globalTarget = cfg.createGlobalTarget(compType, containerName);
            }

            // If 'monitor' is not set default to MONITOR_BY_DEFAULT
            boolean currentMonitor = (globalTarget.isMonitored() != null) ?
                    globalTarget.isMonitored().booleanValue() : CHAUtil.monitorByDefault();

            // This is captured before `setModelName`, so `getCurrentModel` reports the model that
            // was in place before this call, even when it is changed.
            currentModel = globalTarget.getModelName();

            // if monitoring a cluster, need to check if force flag has been set
            if (Boolean.TRUE.equals(monitor) && currentMonitor) {
                // When the target is already monitored and monitoring is requested again, a null
                // or identical model returns early without writing, leaving `updated` false; a
                // different model needs `force`.
                if (modelName == null) {
                    return;
                } else if (modelName.equals(globalTarget.getModelName())) {
                    return;
                } else if (!force) {
                    // The `COMPSTR_CW` component type gets a message without the container name;
                    // other types name the container.
                    if (compType.equals(CHAConstants.COMPSTR_CW)) {
                        throw new FrameworkException(s_msgBndl.getMessage(CLSCHMsgID.CHA_ALREADY_MONITORED_2, true));
                    } else {
                        throw new FrameworkException(
                                MessageBundle.getMessage(CLSCHMsgID.CHA_ALREADY_MONITORED_8, true,
                                        new Object[] {containerName }));
                    }
                }
            } else if (Boolean.FALSE.equals(monitor) && !currentMonitor) {
                // Unmonitoring a target whose effective state is already unmonitored, including
                // the monitor-by-default fallback, is rejected.
                if (compType.equals(CHAConstants.COMPSTR_CW)) {
                    throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.CHA_ALREADY_UNMONITORED_1,
                            true, new Object[] {containerName }));
                } else {
                    throw new FrameworkException(
                            MessageBundle.getMessage(CLSCHMsgID.CHA_ALREADY_UNMONITORED_4, true,
                                    new Object[] {containerName }));
                }
            }

            if (monitor != null) {
                globalTarget.setMonitor(monitor);
            }

            // The model must exist as a base model for this component type before it is assigned;
            // otherwise the method throws before `update()`, so nothing is saved.
            if (modelName != null) {
                CHAModelRW model = cfg.getBaseModel(compType, modelName);
                if (model == null) {
                    throw new FrameworkException(
                            MessageBundle.getMessage(CLSCHMsgID.MODEL_NOT_FOUND, true, new Object[] {modelName }));
                }
                globalTarget.setModelName(modelName);
            }

            globalTarget.update();
            // This is set only after `update()` returns, so any exception leaves `updated` false.
            updated = true;
        } catch (FrameworkException fe) {
            // `FrameworkException` is rethrown untouched so its user-facing message survives; any
            // other failure is logged and replaced by the internal-error message.
            throw fe;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString(), e);
            throw new FrameworkException(s_msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
        } finally {
            // `conn` stays null if obtaining the connection failed; a close failure is only logged
            // so it cannot mask the outcome above.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.log(Level.WARNING, e.toString(), e);
                }
            }
        }
    }

    /**
     * @return whether target has been updated.
     */
    public boolean isUpdated() {
        return updated;
    }

    /**
     * @return model that is currently used by target.
     */
    public String getCurrentModel() {
        return currentModel;
    }
}
