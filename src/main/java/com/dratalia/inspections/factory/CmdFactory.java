/*
 * Builds CmdEntity objects from fixed numeric command codes. Where a command needs one, a Param
 * carries its switch, speed or volume values. Boolean inputs become 1 or 0.
 */
package com.dratalia.inspections.factory;

import com.dratalia.inspections.ui.entity.CmdEntity;
import com.dratalia.inspections.ui.entity.Param;

public class CmdFactory {
    public static CmdEntity createFindCarVoice() {
        CmdEntity cmdEntity = new CmdEntity(14);
        // This command sets idx on the entity itself and attaches no Param.
        cmdEntity.setIdx(9);
        return cmdEntity;
    }

    public static CmdEntity createDefend(boolean isCheck) {
        CmdEntity cmdEntity = new CmdEntity(4);
        Param param = new Param();
        param.setDefend((isCheck ? 1 : 0));
        cmdEntity.setParam(param);
        return cmdEntity;
    }

    public static CmdEntity createBatteryBox(boolean isCheck) {
        CmdEntity cmdEntity = new CmdEntity(40);
        Param param = new Param();
        // The mapping is inverted here compared with the light and back-wheel builders: isCheck
        // true sends sw 0, and false sends sw 1.
        param.setSw((!isCheck ? 1 : 0));
        cmdEntity.setParam(param);
        return cmdEntity;
    }

    public static CmdEntity createAcc(boolean isCheck) {
        CmdEntity cmdEntity = new CmdEntity(33);
        Param param = new Param();
        param.setAcc(isCheck ? 1 : 0);
        cmdEntity.setParam(param);
        return cmdEntity;
    }

    public static CmdEntity createLight(boolean isCheck) {
        CmdEntity cmdEntity = new CmdEntity(56);
        Param param = new Param();
        param.setSw((isCheck ? 1 : 0));
        cmdEntity.setParam(param);
        return cmdEntity;
    }

    public static CmdEntity createBackWheel(boolean isCheck) {
        CmdEntity cmdEntity = new CmdEntity(28);
        Param param = new Param();
        param.setSw((isCheck ? 1 : 0));
        cmdEntity.setParam(param);
        return cmdEntity;
    }

    public static CmdEntity createSpeedLimit(int speedLimit) {
        CmdEntity cmdEntity = new CmdEntity(45);
        Param param = new Param();
        param.setSpeed(speedLimit);
        cmdEntity.setParam(param);
        return cmdEntity;
    }

    /**
     * The int is passed through unchanged, so callers choose the value to send.
     */
    public static CmdEntity createInnerParam(int isOverSpeedOn) {
        CmdEntity cmdEntity = new CmdEntity(32);
        Param param = new Param();
        param.setIsOverSpeedOn(isOverSpeedOn);
        cmdEntity.setParam(param);
        return cmdEntity;
    }

    /**
     * Restart and camera commands carry only their code, with no Param.
     */
    public static CmdEntity createRestart() {
        return new CmdEntity(21);
    }

    public static CmdEntity createHelmet(boolean isOpen) {
        CmdEntity cmdEntity = new CmdEntity(82);
        Param param = new Param();
        param.setSw((isOpen ? 1 : 0));
        param.setIdx((isOpen ? 0 : 0));
        // The volume is always 100, whatever isOpen is.
        param.setVloume(100);
        cmdEntity.setParam(param);
        return cmdEntity;
    }

    public static CmdEntity createCamera() {
        return new CmdEntity(59);
    }
}
