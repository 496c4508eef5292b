/*
 * Contract for a component that carries out a diff transfer.
 */
package kd.bos.olap.repairTools

interface ITransfer {
    fun transferDiff()
}
