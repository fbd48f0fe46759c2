/*
 * Converts Scala values to and from scala.xml elements through a pair of type classes. Encoders
 * turn a value into an element under a caller-chosen label, and decoders read an element back into
 * a Try. Scalars and java.time values become a single text child, None becomes an empty element,
 * and collections wrap each entry in an "item" child. Decoding of scalars goes through
 * PrimitiveXmlDecoder, which reads the element's first text child and reports unparsable text as
 * InvalidLiteralException. The file helpers save or load through scala.xml.XML and capture I/O
 * errors in the returned Try.
 */
package no.telrito.xml

import java.io.File
import java.time.{LocalDate, LocalDateTime, LocalTime}
import java.time.format.DateTimeFormatter
import scala.util.{Failure, Success, Try}
import scala.xml.{Elem, Node, NodeSeq, Null, Text, TopScope, XML}

/**
 * Encoders and decoders share these patterns, so a value written by one parses back with the
 * other.
 */
private[xml] val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/**
 * Only milliseconds are written, so finer fractions are lost: 09:05:03.123456 is written as
 * "09:05:03.123".
 */
private[xml] val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

private[xml] val dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

// Type class for encoding as XML.

trait XmlEncoder[-A]:
  def encode(label: String, x: A): Elem

object XmlEncoder:

  /**
   * Takes the value before the label, the reverse of the trait method's order.
   */
  def encode[A](x: A, label: String)(using encoder: XmlEncoder[A]): Elem = encoder.encode(label, x)

  /**
   * The encoding runs outside the Try, so an exception from an encoder propagates. Only the save
   * is captured, and on success the same file is returned.
   */
  def encodeToFile[A](file: File, x: A, label: String)(using encoder: XmlEncoder[A]): Try[File] =
    val elem = encoder.encode(label, x)
    Try {
      XML.save(file.getAbsolutePath, elem)
      file
    }

  given XmlEncoder[String] with
    def encode(label: String, x: String): Elem = createTextElem(label, x)

  given XmlEncoder[Char] with
    def encode(label: String, x: Char): Elem = createTextElem(label, x.toString)

  given XmlEncoder[Boolean] with
    /**
     * Writes the exact literals that the Boolean decoder accepts.
     */
    def encode(label: String, x: Boolean): Elem = createTextElem(label, if x then "true" else "false")

  given XmlEncoder[Int] with
    def encode(label: String, x: Int): Elem = createTextElem(label, x.toString)

  given XmlEncoder[Byte] with
    def encode(label: String, x: Byte): Elem = createTextElem(label, x.toString)

  given XmlEncoder[Short] with
    def encode(label: String, x: Short): Elem = createTextElem(label, x.toString)

  given XmlEncoder[Long] with
    def encode(label: String, x: Long): Elem = createTextElem(label, x.toString)

  given XmlEncoder[Float] with
    def encode(label: String, x: Float): Elem = createTextElem(label, x.toString)

  given XmlEncoder[Double] with
    def encode(label: String, x: Double): Elem = createTextElem(label, x.toString)

  given XmlEncoder[BigInt] with
    def encode(label: String, x: BigInt): Elem = createTextElem(label, x.toString)

  given XmlEncoder[BigDecimal] with
    def encode(label: String, x: BigDecimal): Elem = createTextElem(label, x.toString)

  given XmlEncoder[LocalDate] with
    def encode(label: String, x: LocalDate): Elem = createTextElem(label, dateFormatter.format(x))

  given XmlEncoder[LocalTime] with
    def encode(label: String, x: LocalTime): Elem = createTextElem(label, timeFormatter.format(x))

  given XmlEncoder[LocalDateTime] with
    def encode(label: String, x: LocalDateTime): Elem = createTextElem(label, dateTimeFormatter.format(x))

  given [A](using inner: XmlEncoder[A]): XmlEncoder[Option[A]] with
    def encode(label: String, x: Option[A]): Elem =
      x match
        case Some(value) => inner.encode(label, value)
        // None yields an element with no children, which the Option decoder reads back as None.
        case None        => createEmptyElem(label)

  given [A](using inner: XmlEncoder[A]): XmlEncoder[Iterable[A]] with
    def encode(label: String, xs: Iterable[A]): Elem =
      // Each entry is labelled "item", so List(1, 2) under "xs" becomes
      // <xs><item>1</item><item>2</item></xs>.
      val items = xs.map(x => inner.encode("item", x))
      createNodesElem(label, NodeSeq.fromSeq(items.toSeq))

  private def createEmptyElem(label: String): Elem =
    // The final false turns off minimisation, so an empty element is written as <label></label>
    // rather than <label/>.
    Elem(null, label, Null, TopScope, false)

  private def createTextElem(label: String, text: String): Elem =
    Elem(null, label, Null, TopScope, false, Text(text))

  private def createNodesElem(label: String, nodes: Seq[Node]): Elem =
    Elem(null, label, Null, TopScope, false, nodes: _*)

/**
 * Compiles only where a given XmlEncoder for A is in scope.
 */
extension [A](x: A)
  def encodeXml(label: String)(using encoder: XmlEncoder[A]): Elem =
    XmlEncoder.encode(x, label)

// Type class for decoding from XML.

trait XmlDecoder[+A]:
  def decode(elem: Elem): Try[A]

object XmlDecoder:

  def decode[A](elem: Elem)(using decoder: XmlDecoder[A]): Try[A] = decoder.decode(elem)

  def decodeFromFile[A](file: File)(using decoder: XmlDecoder[A]): Try[A] =
    for
      // Decoding runs only if the file loads, and a failure at either step ends up in the returned
      // Try.
      elem    <- Try(XML.loadFile(file))
      decoded <- decoder.decode(elem)
    yield decoded

  given XmlDecoder[String] = new PrimitiveXmlDecoder[String] {
    protected def decodeText(elem: Elem, text: String): Try[String] = Success(text)
  }

  given XmlDecoder[Char] = new PrimitiveXmlDecoder[Char] {
    // Only the first character is kept, so "ab" gives 'a'. Empty text fails with the raw index
    // exception, not InvalidLiteralException.
    protected def decodeText(elem: Elem, text: String): Try[Char] = Try(text.charAt(0))
  }

  given XmlDecoder[Boolean] = new PrimitiveXmlDecoder[Boolean] {
    protected def decodeText(elem: Elem, text: String): Try[Boolean] =
      text match
        // The match is exact and case-sensitive, so "True" or " true" fails.
        case "true" => Success(true)
        case "false" => Success(false)
        case x => Failure(InvalidLiteralException("boolean", x, elem))
  }

  given XmlDecoder[Int] = new PrimitiveXmlDecoder[Int] {
    protected def decodeText(elem: Elem, text: String): Try[Int] =
      // recoverWith swaps the parse exception for one naming the type, so "12x" in <n> fails with
      // "Invalid integer literal '12x' in element <n>12x</n>". An element with no text fails the
      // same way, since its text reads as "".
      Try(text.toInt)
        .recoverWith(_ => Failure(InvalidLiteralException("integer", text, elem)))
  }

  given XmlDecoder[Byte] = new PrimitiveXmlDecoder[Byte] {
    protected def decodeText(elem: Elem, text: String): Try[Byte] =
      Try(text.toByte)
        .recoverWith(_ => Failure(InvalidLiteralException("byte", text, elem)))
  }

  given XmlDecoder[Short] = new PrimitiveXmlDecoder[Short] {
    protected def decodeText(elem: Elem, text: String): Try[Short] =
      Try(text.toShort)
        .recoverWith(_ => Failure(InvalidLiteralException("short", text, elem)))
  }

  given XmlDecoder[Long] = new PrimitiveXmlDecoder[Long] {
    protected def decodeText(elem: Elem, text: String): Try[Long] =
      Try(text.toLong)
        .recoverWith(_ => Failure(InvalidLiteralException("long", text, elem)))
  }

  given XmlDecoder[Float] = new PrimitiveXmlDecoder[Float] {
    protected def decodeText(elem: Elem, text: String): Try[Float] =
      Try(text.toFloat)
        .recoverWith(_ => Failure(InvalidLiteralException("float", text, elem)))
  }

  given XmlDecoder[Double] = new PrimitiveXmlDecoder[Double] {
    protected def decodeText(elem: Elem, text: String): Try[Double] =
      Try(text.toDouble)
        .recoverWith(_ => Failure(InvalidLiteralException("double", text, elem)))
  }

  given XmlDecoder[BigInt] = new PrimitiveXmlDecoder[BigInt] {
    protected def decodeText(elem: Elem, text: String): Try[BigInt] =
      Try(BigInt(text))
        .recoverWith(_ => Failure(InvalidLiteralException("big integer", text, elem)))
  }

  given XmlDecoder[BigDecimal] = new PrimitiveXmlDecoder[BigDecimal] {
    protected def decodeText(elem: Elem, text: String): Try[BigDecimal] =
      Try(BigDecimal(text))
        .recoverWith(_ => Failure(InvalidLiteralException("big decimal", text, elem)))
  }

  given XmlDecoder[LocalDate] = new PrimitiveXmlDecoder[LocalDate] {
    protected def decodeText(elem: Elem, text: String): Try[LocalDate] =
      Try(LocalDate.parse(text, dateFormatter))
        .recoverWith(_ => Failure(InvalidLiteralException("date", text, elem)))
  }

  given XmlDecoder[LocalTime] = new PrimitiveXmlDecoder[LocalTime] {
    protected def decodeText(elem: Elem, text: String): Try[LocalTime] =
      Try(LocalTime.parse(text, timeFormatter))
        .recoverWith(_ => Failure(InvalidLiteralException("time", text, elem)))
  }

  given XmlDecoder[LocalDateTime] = new PrimitiveXmlDecoder[LocalDateTime] {
    protected def decodeText(elem: Elem, text: String): Try[LocalDateTime] =
      Try(LocalDateTime.parse(text, dateTimeFormatter))
        .recoverWith(_ => Failure(InvalidLiteralException("datetime", text, elem)))
  }

  given [A](using inner: XmlDecoder[A]): XmlDecoder[Option[A]] with
    def decode(elem: Elem): Try[Option[A]] =
      // Whether the element has any child decides the result, so <x></x> decodes to None without
      // calling the inner decoder.
      if elem.child.nonEmpty then inner.decode(elem).map(Some(_))
      else Success(None)

  given [A](using inner: XmlDecoder[A]): XmlDecoder[List[A]] with
    def decode(elem: Elem): Try[List[A]] =
      // Only element children count, so whitespace text between items is skipped. Child labels are
      // not checked.
      val items = elem.child.collect { case child: Elem => inner.decode(child) }
      // get throws the first failed item's exception, and the surrounding Try returns it as the
      // failure for the whole list.
      Try(items.map(_.get).toList)

def decodeXml[A](elem: Elem)(using decoder: XmlDecoder[A]): Try[A] =
  XmlDecoder.decode(elem)

trait PrimitiveXmlDecoder[+A] extends XmlDecoder[A]:
  protected def decodeText(elem: Elem, text: String): Try[A]
  /**
   * Parsing is left to decodeText, and this method only supplies the element's text.
   */
  def decode(elem: Elem): Try[A] = decodeText(elem, extractText(elem))
  private def extractText(elem: Elem): String =
    // Only the first child is read. If it is not a Text node, or there is none, the text is "",
    // which most parsers here reject.
    elem.child.headOption match
      case Some(Text(text)) => text
      case _                => ""

// Exceptions.

class XmlCodecException(message: String) extends Exception(message)

class InvalidLiteralException(tpe: String, literal: String, elem: Elem)
    extends XmlCodecException(s"Invalid $tpe literal '$literal' in element $elem")
