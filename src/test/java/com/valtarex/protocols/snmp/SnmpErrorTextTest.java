/*
 * Checks the texts that SNMP errors give a caller. Ten status codes must give ten different
 * non-empty messages. An operation exception's message must name the operation, the status, the
 * OID that the error index points to, and the cause with its class. Each of the seven exceptions
 * tried must give its own non-empty text.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The texts that a caller reads from SnmpErrorStatus, SnmpOperationException and the Exception classes. */
class SnmpErrorTextTest
{
    @Test
    void eachErrorStatusHasItsOwnText()
    {
        Set texts = new HashSet();
        for (int status : new int[] {0, 1, 2, 3, 4, 5, 6, 100, 101, 42})
        {
            texts.add(SnmpErrorStatus.getErrorStatusMessage(status));
        }
        // If any two of the codes shared a message, the set would hold fewer than ten.
        assertEquals(10, texts.size());
        assertFalse(texts.contains(""));
    }

    @Test
    void operationExceptionTellsTheStatusTheVariableAndTheCause()
    {
        VarBindList list = new VarBindList();
        list.addVarBind(new VarBind(new AsnObjectIdentifier(new int[] {1, 3, 6, 1, 2, 1, 1, 5, 0}), new AsnNull()));
        Exception cause = new ExceptionUnknownMibName("sysNmae");
        // Error status 4 with error index 1, which counts bindings from 1, so the message should
        // name the list's only OID.
        String text = new SnmpOperationException("set", new SnmpResponse(list, 4, 1), cause).getMessage();
        for (String part : new String[] {"set", "4", "1.3.6.1.2.1.1.5.0", cause.getMessage(), cause.getClass().getName()})
        {
            assertTrue(text.contains(part), text);
        }
        // The cause's message holds more than the bare name it was built with.
        assertTrue(cause.getMessage().length() > "sysNmae".length());
        // Index 7 lies beyond the single binding, so the message names no variable.
        String noVariable = new SnmpOperationException("get", new SnmpResponse(list, 2, 7)).getMessage();
        assertFalse(noVariable.contains("1.3.6.1.2.1.1.5.0"), noVariable);
    }

    @Test
    void exceptionsCarryAText()
    {
        Exception[] exceptions = {new ExceptionAsnBadValue(), new ExceptionBadEnumValue("up"), new ExceptionInvalidIndex(),
                                  new ExceptionSnmpInvalidMessage(), new ExceptionVarBindIncompatibleSyntax(70),
                                  new ExceptionVarBindInvalidFormat(71), new ExceptionVarBindInvalidSyntax(72)};
        Set texts = new HashSet();
        for (Exception exception : exceptions)
        {
            // The constructor arguments are stripped so that texts are compared by class alone;
            // otherwise "70" and "71" would make two otherwise equal texts differ.
            texts.add(exception.getMessage().replaceAll("up|7[012]", ""));
        }
        assertEquals(exceptions.length, texts.size());
        assertFalse(texts.contains(""));
    }
}
