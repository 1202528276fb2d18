/*
 * Converts between objects of MessageContract-annotated classes and SOAP envelope XML by
 * reflecting over public fields. serialize builds an Envelope with Header and Body, plus an
 * optional wrapper, and routes each field by its MessageHeader or MessageBodyMember annotation. It
 * recurses through serializeObjectInstance and serializeArrayElement before writing the DOM to a
 * string. deserialize parses the XML, takes Header and Body by local name and lets
 * deserializeElement fill fields recursively, resolving xsi:type through KnownType. The inner
 * NamespaceTable lives as long as the serializer, assigns each namespace a letter prefix by
 * registration order and declares it on the document root.
 */
package com.evtarix.ws.serialization;

import com.evtarix.lang.Base64Helper;
import com.evtarix.lang.Func$With2Args;
import com.evtarix.lang.IterableHelper;
import com.evtarix.lang.NullArgumentException;
import com.evtarix.lang.reflect.ReflectHelper;
import com.evtarix.runtime.serialization.annotation.KnownType;
import com.evtarix.util.UUIDHelper;
import com.evtarix.w3c.dom.XmlNodeHelper;
import com.evtarix.ws.SoapMessageHelper;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;
import com.evtarix.ws.annotations.MessageHeader;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 *  nil        => xsi:nil="true"
 *  array      => http://schemas.microsoft.com/2003/10/Serialization/Arrays
 * */
public class SoapSerializer {
    /**
     * Envelope namespace of SOAP 1.1 and the default for soapVersion; it becomes the namespace of
     * the Envelope, Header and Body elements.
     */
    public static final String SOAP_1_1 = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Namespace URI for the Envelope, Header and Body elements when serializing; deserialize
     * matches those elements by local name and does not consult it.
     */
    private String soapVersion = SOAP_1_1;

    /**
     * One table per serializer that outlives each call, so a namespace keeps the prefix it was
     * first given across later serialize calls.
     */
    private NamespaceTable namespaceTable = new NamespaceTable();

    //- 反序列化 SOAP 消息时，当前处理的是否为 Header 节点
    private boolean isDeserializeSoapHeader = false;

    /**
     * The argument is used directly as the envelope namespace URI, so it must be a namespace
     * string such as SOAP_1_1 rather than a version number.
     */
    public SoapSerializer(String soapVersion) {
        this.soapVersion = soapVersion;
    }

    public SoapSerializer() {
        this(SOAP_1_1);
    }

    /// <summary>
    /// 对象序列化为SOAP消息
    /// </summary>
    /// <param name="obj"></param>
    /// <returns></returns>
    public String serialize(final Object obj) throws IllegalAccessException, InstantiationException, NoSuchFieldException, ParserConfigurationException, TransformerException {
        // A null obj fails here with NullPointerException, before the annotation check runs.
        final Class<?> clazz = obj.getClass();
        if (!ReflectHelper.isAnnatationPresented(obj, MessageContract.class)) {
            throw new IllegalArgumentException("Argument graph is not annotated as MessageContract.");
        }

        // Each call builds a fresh DOM; only the namespace table carries over between calls.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // ///Envelope
        Element envelope = this.namespaceTable.createElementNS(doc, this.soapVersion, "Envelope");
        // The Envelope is created while the document has no root, so createElementNS skips the
        // xmlns step for it. Once it is appended here, creating Header adds the soapVersion prefix
        // declaration to the Envelope; on a fresh table that prefix is a.
        doc.appendChild(envelope);
        // ///Envelope///Header
        Element soapHeaderElem = this.namespaceTable.createElementNS(doc, this.soapVersion, "Header");
        // ///Envelope///Body
        Element soapBodyElem = this.namespaceTable.createElementNS(doc, this.soapVersion, "Body");

        // Header is always emitted, even when no field carries MessageHeader, and it precedes
        // Body.
        envelope.appendChild(soapHeaderElem);
        envelope.appendChild(soapBodyElem);

        final MessageContract messageContract = ReflectHelper.getClassAnnotation(clazz, MessageContract.class);

        // ///Envelope///Body///Wrapper
        if (messageContract.isWrapped()) {
            // The wrapper takes the contract's wrapperName and wrapperNamespace; registering that
            // namespace also declares its prefix on the Envelope.
            Element wrapperElem = this.namespaceTable.createElementNS(doc, messageContract.wrapperNamespace(),
                    messageContract.wrapperName());
            soapBodyElem.appendChild(wrapperElem);
            // 将 SOAP 消息体父节点 指向 Wrapper.
            soapBodyElem = wrapperElem;
        }

        // getFields returns only public fields, inherited ones included; sorting by order and then
        // by member name fixes the element sequence.
        for (final Field field : this.getSortedFieldsIterator(clazz.getFields())) {
            // The wrapper namespace is passed as the enclosing namespace whether or not the
            // contract is wrapped.
            Element elemField = this.serializeFieldElement(field, obj, doc, messageContract.wrapperNamespace());
            if (elemField != null) {
                // MessageHeader is checked first, so a field with both annotations goes to the
                // Header; a field with neither is still serialized, but its element is never
                // attached.
                if (field.isAnnotationPresent(MessageHeader.class)) {
                    // Header
                    soapHeaderElem.appendChild(elemField);
                } else if (field.isAnnotationPresent(MessageBodyMember.class)) {
                    // Body
                    soapBodyElem.appendChild(elemField);
                }
            }
        }

        // The whole document, Envelope included, is written out as a string with no XML
        // declaration.
        return this.transformXmlNode(doc);
    }

    /**
     * Orders fields for output: the comparator returns a negative value when arg0 should come
     * first. For example, orders 1 and 3 give -2, which places the order-1 field earlier.
     */
    private Iterable<Field> getSortedFieldsIterator(Field[] fields) {
        return IterableHelper.sort(IterableHelper.asIterable(fields), new Func$With2Args<Field, Field, Integer>() {
            @Override
            public Integer eval(Field arg0, Field arg1) {
                int order1 = SoapMessageHelper.getMessageMemberOrder(arg0);
                int order2 = SoapMessageHelper.getMessageMemberOrder(arg1);
                // 先按显式指定的顺序属性排序, 顺序相同时按成员名称排序
                if (order1 != order2) {
                    return order1 - order2;
                }

                // Equal orders fall back to String.compareTo on member names, which is
                // case-sensitive: a member named Zip sorts before age because uppercase letters
                // have lower char values.
                String name1 = SoapMessageHelper.getMessageMemberName(arg0);
                String name2 = SoapMessageHelper.getMessageMemberName(arg1);
                return name1.compareTo(name2);
            }

        });
    }


    /// <summary>
    /// 对象成员序列化节点
    /// </summary>
    /// <param name="field">字段成员</param>
    /// <param name="ownerObj">对象</param>
    /// <param name="ownerDoc">对象归属的DOM</param>
    /// <param name="namespace">所在的命名空间</param>
    /// <returns></returns>
    private Element serializeFieldElement(Field field, Object ownerObj, Document ownerDoc, String namespace) throws IllegalAccessException, InstantiationException, NoSuchFieldException {

        // All three inputs are null-checked before any reflection, so a missing argument is
        // reported by its parameter name.
        if (ownerObj == null)
            throw new NullArgumentException("ownerObj");
        if (field == null)
            throw new NullArgumentException("field");
        if (ownerDoc == null)
            throw new NullArgumentException("ownerDoc");

        // This is the declared field type, not the runtime class of its value;
        // serializeObjectInstance compares the two to decide on an xsi:type attribute.
        Class<?> fieldType = field.getType();

        String memberName = SoapMessageHelper.getMessageMemberName(field);

        // The enclosing namespace is passed along with the field to SoapMessageHelper, which
        // derives the member's namespace from them.
        String memberNamespace = SoapMessageHelper.getMessageMemberNamespace(field, namespace);

        // field.get works because getFields only yields public fields; a null value is passed on
        // for serializeObjectInstance to handle.
        return this.serializeObjectInstance(field.get(ownerObj), fieldType, ownerDoc, memberName, memberNamespace);
    }

    /**
     * Serializes each slot of an array into its own element, in index order, returning one element
     * per slot; a zero-length array yields an empty result.
     */
    private Element[] serializeArrayElement(Object ownerObj, Document ownerDoc, String namespace) throws IllegalAccessException, InstantiationException, NoSuchFieldException {
        if (ownerObj == null)
            throw new NullArgumentException("ownerObj");
        Class<?> ownerType = ownerObj.getClass();
        if (!ownerObj.getClass().isArray()) {
            throw new IllegalArgumentException("\"ownerObj\" is not an Array type.");
        }

        // 数组的元素类型
        Class<?> elementType = ownerType.getComponentType();
        // 数组的长度
        int length = Array.getLength(ownerObj);
        // Null slots still get an entry, since serializeObjectInstance returns an element for null
        // too.
        Element[] elements = new Element[length];

        for (int i = 0; i < length; i++) {
            // 数组成员名称 (将根据使用的是否是 .NET Framework 预定义的类型或相用户自定义的类型采用不同的标记形式)
            String memberName = SoapMessageHelper.getMessageTypeName(elementType);
            // Element name and namespace depend only on the component type, so every slot of one
            // array shares them. Primitive-like component types use the fixed Serialization/Arrays
            // namespace.
            String memberNs = ReflectHelper.isPrimitiveObject(elementType) ?
                    "http://schemas.microsoft.com/2003/10/Serialization/Arrays" : SoapMessageHelper.getMessageTypeNamespace(elementType);

            Object arrayMember = Array.get(ownerObj, i);
            // Passing the component type as the declared type lets a slot whose runtime class is a
            // subclass receive an xsi:type attribute.
            elements[i] = serializeObjectInstance(arrayMember, elementType, ownerDoc, memberName, memberNs);
        }

        return elements;
    }

    /// <summary>
    /// SOAP 消息中引用的对象实例
    /// </summary>
    /// <param name="objInst">序列化的对象实例</param>
    /// <param name="instType">序列化的对象类型</param>
    /// <param name="ownerDoc">对象归属的DOM</param>
    /// <param name="memberName">对象实例的在SOAP消息中的名称</param>
    /// <param name="memberNamespace">对象实例所在的命名空间</param>
    /// <returns></returns>
    private Element serializeObjectInstance(Object objInst, Class<?> instType, Document ownerDoc, String memberName, String memberNamespace) throws IllegalAccessException, InstantiationException, NoSuchFieldException {
        // The element is created before the null checks so that even a nil value yields a named
        // element.
        Element fieldElem = this.namespaceTable.createElementNS(ownerDoc, memberNamespace, memberName);

        // 若空引用，将显式设置 fieldElem 的属性 xsi:nil 为 true
        if (objInst == null) {
            // Null UUIDs and enums are not written as nil. A UUID becomes UUIDHelper.empty and an
            // enum gets an instance from ReflectHelper.newInstance; both are then serialized like
            // any non-null value.
            if (instType == UUID.class) {
                objInst = UUIDHelper.empty;
            } else if (instType.isEnum()) {
                objInst = ReflectHelper.newInstance(instType);
            } else {
                // Any other null becomes an empty element with xsi:nil set to true; registering
                // the XML Schema instance namespace also declares its prefix on the Envelope.
                fieldElem.setAttributeNodeNS(this.namespaceTable.createAttributeNS(ownerDoc, "http://www.w3.org/2001/XMLSchema-instance", "nil", "true"));
                return fieldElem;
            }
        }

        // A non-null text from XmlNodeHelper makes the value a text element; null sends it down
        // the complex-object path of nested fields or array slots.
        String elemValue = XmlNodeHelper.getTextElementText(objInst);
        if (elemValue == null) {
            // This branch runs when the runtime class differs from the declared type, for example
            // a field declared as Shape that holds a Circle. The element then gets an xsi:type
            // attribute whose value is the prefix of Circle's message namespace, a colon and
            // Circle.
            if (instType != objInst.getClass()) {
                instType = objInst.getClass();
                String typeNamespace = SoapMessageHelper.getMessageTypeNamespace(instType);
                String qualifiedName = this.namespaceTable.getPrefix(typeNamespace) + ":" + instType.getSimpleName();
                // The declaration for that type namespace goes on the document root, so the prefix
                // in the xsi:type value resolves anywhere below it.
                this.namespaceTable.addXmlnsToElement(ownerDoc.getDocumentElement(), typeNamespace);
                fieldElem.setAttributeNodeNS(this.namespaceTable.createAttributeNS(ownerDoc, "http://www.w3.org/2001/XMLSchema-instance", "type", qualifiedName));
            }
            // 序列化该对象实例的字段
            for (Field field : this.getSortedFieldsIterator(instType.getFields())) {
                Element elemField = this.serializeFieldElement(field, objInst, ownerDoc, memberNamespace);
                if (elemField != null) {
                    fieldElem.appendChild(elemField);
                }
            }
            // 如果是数组类型，则序列化数组成员
            if (instType.isArray()) {
                Element[] memberElements = this.serializeArrayElement(objInst, ownerDoc, memberNamespace);
                for (Element element : memberElements) {
                    fieldElem.appendChild(element);
                }

                return fieldElem;

            }
        } else {
            // Value-like objects become a single text child.
            fieldElem.appendChild(ownerDoc.createTextNode(elemValue));
        }

        return fieldElem;
    }

    /**
     * An identity Transformer copies the DOM to a StringWriter; no indentation is requested, so
     * the output carries only the whitespace the DOM already holds.
     */
    private String transformXmlNode(Node node) throws TransformerException {
        // 输出 Document 到 String/XML
        Transformer transFormer = TransformerFactory.newInstance().newTransformer();
        // 输出不包含 XML 声明
        transFormer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter stringWriter = new StringWriter();
        transFormer.transform(new DOMSource(node), new StreamResult(stringWriter));

        return stringWriter.getBuffer().toString();
    }

    /// <summary>
    /// SOAP消息内容反序列化为对象实例
    /// </summary>
    /// <param name="soapContent">SOAP消息XML内容</param>
    /// <param name="objType">反序列化对应的对象类型</param>
    /// <returns>已赋值的对象</returns>
    public <T> T deserialize(String soapContent, Class<T> objType) throws IOException, IllegalAccessException, InstantiationException, ParserConfigurationException, TransformerException, SAXException {
        // One instance receives values from both Header and Body, so header and body members of
        // the same class end up on the same object.
        T objInstance;

        // The type must carry MessageContract; its isWrapped and wrapperName settings decide how
        // the Body is read below.
        MessageContract messageContract = ReflectHelper.getClassAnnotation(objType, MessageContract.class);
        if (messageContract == null) {
            throw new IllegalArgumentException("No a type with @MessageContract");
        }

        // Class.newInstance needs an accessible no-argument constructor. Fields absent from the
        // message keep whatever that constructor sets.
        objInstance = objType.newInstance();

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // 禁止 DOCTYPE 声明，防止 XML 外部实体注入
        try {
            // If the parser does not support the disallow-doctype feature, setFeature throws and
            // the catch falls back to turning off entity expansion.
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            builderFactory.setExpandEntityReferences(false);
        }
        // Parsing happens after the instance is created, so a type without a usable constructor
        // fails before the XML is read.
        Document doc = builderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(soapContent)));
        // 固定的 Envelope 为每个 SOAP 消息的顶级元素
        Element rootElement = doc.getDocumentElement();

        // Envelope 的直接子元素
        NodeList childNodeList = rootElement.getChildNodes();

        // Only element children are counted, so whitespace and comments between Header and Body do
        // not affect the check.
        int childNodeListSize = childNodeList.getLength();
        int childElementCount = 0;
        for (int i = 0; i < childNodeListSize; i++) {
            if (childNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                childElementCount++;
            }
        }

        // Envelope 下只允许 Header 和 Body 两个子元素
        if (childElementCount == 0 || childElementCount > 2) {
            // An Envelope with zero element children, or more than two, is rejected before any
            // field is read.
            throw new IllegalArgumentException("Invalid SOAP XML message");
        }

        for (int i = 0; i < childNodeListSize; i++) {
            Node tempNode = childNodeList.item(i);
            if (tempNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodeLocalName = XmlNodeHelper.getNodeLocalName(tempNode);

            // This is set for each child so that a Header is always read directly and never
            // through the wrapper step below.
            this.isDeserializeSoapHeader = nodeLocalName.equals("Header");

            if (!nodeLocalName.equals("Header") && !nodeLocalName.equals("Body")) {
                throw new IllegalArgumentException("Not a \"Header\" or \"Body\" element for SOAP message");
            }

            // The condition reduces to a Body in a wrapped contract. Then the first element child
            // of Body is the wrapper, and its children hold the members; otherwise members are
            // read straight from Header or Body.
            if (!(this.isDeserializeSoapHeader || !messageContract.isWrapped())) {
                // 如果Body被一个节点封装
                Node wrapperNode = tempNode.getFirstChild();
                // Text nodes, such as indentation before the wrapper, are skipped to reach its
                // first element child.
                while (wrapperNode != null && wrapperNode.getNodeType() != Node.ELEMENT_NODE) {
                    wrapperNode = wrapperNode.getNextSibling();
                }
                String wrapperNodeLocalName = XmlNodeHelper.getNodeLocalName(wrapperNode);
                // The wrapper is accepted under the contract's wrapperName or under the class's
                // fully qualified name from getName, for example com.example.Order.
                if (!(wrapperNodeLocalName.equals(messageContract.wrapperName()) ||
                        wrapperNodeLocalName.equals(objInstance.getClass().getName()))) {
                    throw new IllegalArgumentException("SOAP ");
                }
                this.deserializeElement(objInstance, wrapperNode);
            } else {
                this.deserializeElement(objInstance, tempNode);
            }
        }
        return objInstance;
    }

    /**
     * Fills objInstance, an object or an array, from the child nodes of objElem and recurses into
     * nested elements; a null instance ends the recursion.
     */
    private void deserializeElement(Object objInstance, Node objElem) throws IllegalAccessException, InstantiationException, TransformerException {
        if (objInstance == null) {
            return;
        }
        Class<?> objType = objInstance.getClass();
        // Public fields only: a child whose name matches no public member is skipped.
        Field[] objTypeInfos = objType.getFields();
        NodeList objValuesList = objElem.getChildNodes();

        int objValuesListCount = objValuesList.getLength();

        // The index i counts every child node, text nodes included, and is also the slot index for
        // arrays; this is why array instances are sized by raw child-node count.
        for (int i = 0; i < objValuesListCount; i++) {
            final Node childNode = objValuesList.item(i);

            // 如果 Node .nil 属性为 true 时，跳过此 Node
            if (XmlNodeHelper.isNodeNull(childNode)) {
                continue;
            }

            String childNodeLocaName = XmlNodeHelper.getNodeLocalName(childNode);

            Field targetField = null;
            Class<?> fieldTypeInfo;

            // byte[] is excluded here because it is read as one Base64 text value rather than as a
            // list of slots.
            if (objType.isArray() && !ReflectHelper.isByteArray(objType)) {
                // Array type
                fieldTypeInfo = objType.getComponentType();
            } else {
                // Collection types are rejected with InstantiationException; arrays are the only
                // supported sequence container.
                if (AbstractCollection.class.isAssignableFrom(objType)) {
                    // Collection type
                    throw new InstantiationException("Sub-type of \"AbstractCollection\" is not " +
                            "supported. Use array instead.");
                }

                // The child's local name is matched against message member names through
                // SoapMessageHelper.
                targetField = SoapMessageHelper.getMessageMemberByName(objTypeInfos, childNodeLocaName);
                if (targetField == null) {
                    continue;
                }
                fieldTypeInfo = targetField.getType();
            }

            // Primitive-like types and byte[] are leaves. Their text content is parsed, or
            // Base64-decoded for byte[], and stored without recursion.
            if (ReflectHelper.isPrimitiveObject(fieldTypeInfo) || ReflectHelper.isByteArray(fieldTypeInfo)) {
                // 基本类型
                String nodeEleValue = childNode.getTextContent();
                Object primitiveValue;
                if (ReflectHelper.isPrimitiveObject(fieldTypeInfo)) {
                    primitiveValue = ReflectHelper.parsePrimitiveObject(fieldTypeInfo, nodeEleValue);
                } else if (ReflectHelper.isByteArray(fieldTypeInfo)) {
                    primitiveValue = Base64Helper.decode(nodeEleValue);
                } else {
                    primitiveValue = null;
                }

                // Arrays store the value at the child-node index; objects set the matched field
                // through ReflectHelper.
                if (objType.isArray()) {
                    Array.set(objInstance, i, primitiveValue);
                } else {
                    ReflectHelper.setFieldValue(objInstance, targetField, primitiveValue);
                }
            } else {
                // 使用了 KnownType
                KnownType knownType = fieldTypeInfo.getAnnotation(KnownType.class);
                // This applies when the declared type has KnownType and the node has attributes.
                // The xsi:type value, such as p:Circle, is split into prefix p and local name
                // Circle, and the prefix is resolved to its namespace in scope. The matching known
                // type then replaces the declared one.
                if (knownType != null && childNode.hasAttributes()) {
                    String xsitypeNodeValue = XmlNodeHelper.getNodeTypeValue(childNode);
                    String xsitypeLocalName = XmlNodeHelper.getNodeLocalName(xsitypeNodeValue);
                    String xsitypePrefix = XmlNodeHelper.getNodeNamePrefix(xsitypeNodeValue);
                    String xsitypeNamespace = XmlNodeHelper.getNamespaceByPrefix(childNode, xsitypePrefix);
                    fieldTypeInfo = SoapMessageHelper.getKnownTypeByName(knownType, xsitypeLocalName, xsitypeNamespace);
                }

                // 其它类型
                Object fieldObjInstance;
                // A nested array is sized by the child node's raw child count, so every index i
                // used in the recursive call fits, including positions held by whitespace.
                if (fieldTypeInfo.isArray()) {
                    // 数组类型
                    fieldObjInstance = Array.newInstance(fieldTypeInfo.getComponentType(), childNode.getChildNodes()
                            .getLength());
                } else {
                    // 普通对象
                    fieldObjInstance = ReflectHelper.newInstance(fieldTypeInfo);
                }

                // The new instance is attached to its parent before it is filled; the recursive
                // call then populates the same object in place.
                if (objType.isArray()) {
                    Array.set(objInstance, i, fieldObjInstance);
                } else {
                    if (AbstractCollection.class.isAssignableFrom(objType)) {
                        // Collection type
                        throw new InstantiationException("Sub-type of \"AbstractCollection\" is not " +
                                "supported. Use array instead.");
                    } else {
                        ReflectHelper.setFieldValue(objInstance, targetField, fieldObjInstance);
                    }
                }

                // 递归地反序列化
                deserializeElement(fieldObjInstance, childNode);
            }
        }
    }

    /**
     * <p>
     * &lt;Envelope&gt;
     * &lt;Header&gt;
     * &lt;/Header&gt;
     * &lt;Body&gt;
     * &lt;Wrapper&gt;
     * <p>
     * &lt;/Wrapper&gt;
     * &lt;/Body&gt;
     * &lt;/Envelope&gt;
     * <p>
     * </p>
     */
    class NamespaceTable {

        /**
         * Starts empty; the first namespace registered gets prefix a.
         */
        NamespaceTable() {
            this.namespacesList = new ArrayList<String>();
        }

        /**
         * 已登记的命名空间，前缀由命名空间在列表中的位置决定
         */

        private List<String> namespacesList;

        /**
         * Registers a namespace once, keeping insertion order, and reports whether it was new;
         * positions never change, so prefixes stay stable.
         */
        public boolean add(String namespace) {
            if (this.namespacesList.contains(namespace)) {
                return false;
            }

            this.namespacesList.add(namespace);
            return true;
        }

        /**
         * Registers the namespace if needed and derives a prefix from its list position.
         */
        public String getPrefix(String namespace) {
            this.add(namespace);
            int index = this.namespacesList.indexOf(namespace);
            // Position 27 gives elemIndex 1 and roundIndex 0, so the prefix is ab. Positions 0 to
            // 25 give a to z, position 26 gives aa and position 52 gives ba.
            int elemIndex = index % 26;
            int roundIndex = (index - elemIndex) / 26 - 1;

            // A negative roundIndex covers the first 26 positions, which get a single letter.
            String firstElem = roundIndex < 0 ? "" : String.valueOf((char) (roundIndex + 'a'));
            String lastElem = String.valueOf((char) (elemIndex + 'a'));

            return firstElem + lastElem;
        }

        /**
         * Builds prefix:name; for example, position 0 and Envelope give a:Envelope.
         */
        public String getQualifiedName(String namespace, String name) {
            this.add(namespace);
            return String.format("%s:%s", this.getPrefix(namespace), name);
        }

        /**
         * When the document already has a root, the namespace's xmlns declaration is put on that
         * root, so all declarations collect on the Envelope; before a root exists only the prefix
         * is assigned.
         */
        public Element createElementNS(Document doc, String namespace, String name) {
            Element rootElem = doc.getDocumentElement();
            if (rootElem != null)
                this.addXmlnsToElement(rootElem, namespace);

            return doc.createElementNS(namespace, this.getQualifiedName(namespace, name));
        }

        /**
         * Needs an existing document root, since the declaration is placed on it; the attribute is
         * returned unattached, and the caller sets it on its element.
         */
        public Attr createAttributeNS(Document doc, String namespace, String name, String value) {
            this.addXmlnsToElement(doc.getDocumentElement(), namespace);
            Attr attr = doc.createAttributeNS(namespace, this.getQualifiedName(namespace, name));
            attr.setTextContent(value);
            return attr;
        }

        /**
         * Declares xmlns:prefix on elem unless an attribute of that name is already there, so
         * repeated calls for one namespace add a single declaration.
         */
        public void addXmlnsToElement(Element elem, String namespace) {
            Document doc = elem.getOwnerDocument();
            String nsAttrName = "xmlns:" + this.getPrefix(namespace);
            if (!elem.hasAttribute(nsAttrName)) {
                Attr nsAttr = doc.createAttribute(nsAttrName);
                nsAttr.setTextContent(namespace);
                elem.setAttributeNode(nsAttr);
            }
        }

    }
}
